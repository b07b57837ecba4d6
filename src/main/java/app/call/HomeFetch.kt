package app.call

import com.mirafen.ui.HomeActivity
import org.json.JSONObject

// The blocking calls the home screen's helpers run on Dispatchers.IO. The Java coroutine bodies
// never suspend, so they run in place; any failure gives null.

/** POSTs the status and note ([HomeFetchCoroutine]); the reply ({published}) or null. */
@Suppress("FunctionName")
internal fun HomeFetch(activity: HomeActivity, state: String, message: String): JSONObject? =
    HomeFetchCoroutine(activity, state, message, null).invoke(null, null) as JSONObject?

/** GETs the voicemail summary ([HomeDataFetchCoroutine]); the reply ({enabled, new}) or null. */
@Suppress("FunctionName")
internal fun HomeDataFetch(activity: HomeActivity): JSONObject? =
    HomeDataFetchCoroutine(activity, null).invoke(null, null) as JSONObject?
