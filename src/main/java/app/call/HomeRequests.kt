package app.call

import com.mirafen.ui.HomeActivity
import org.json.JSONObject

// The blocking calls the home screen's helpers run on Dispatchers.IO. The Java coroutine bodies
// never suspend, so they run in place; any failure gives null.

/** POSTs the status and note ([SendPresenceCoroutine]); the reply ({published}) or null. */
internal fun sendPresenceOrNull(activity: HomeActivity, state: String, message: String): JSONObject? =
    SendPresenceCoroutine(activity, state, message, null).invoke(null, null) as JSONObject?

/** GETs the voicemail summary ([FetchHomeVoicemailsCoroutine]); the reply ({enabled, new}) or null. */
internal fun fetchVoicemailSummaryOrNull(activity: HomeActivity): JSONObject? =
    FetchHomeVoicemailsCoroutine(activity, null).invoke(null, null) as JSONObject?
