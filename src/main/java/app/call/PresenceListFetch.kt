package app.call

import app.account.AccountStore
import app.enrollment.ApiClient
import app.enrollment.ApiException
import com.mirafen.ui.HomeActivity
import org.json.JSONObject

/**
 * Returns null on any failure, including no stored credentials or licence key. The merge then
 * leaves the directory untouched.
 */
internal fun fetchPresenceList(activity: HomeActivity): JSONObject? {
    return try {
        val credentials =
            AccountStore.credentials(activity)
                ?: throw ApiException(401, "Not signed in.")
        val licence =
            AccountStore.licenceKey(activity)
                ?: throw ApiException(401, "Not signed in.")
        val response =
            ApiClient.request(
                credentials,
                licence,
                "presence/list",
                null,
            )
        response
    } catch (e: Exception) {
        null
    }
}
