package app.call

import app.account.loadAccount
import app.account.loadToken
import app.enrollment.ApiClient
import app.enrollment.ApiException
import com.mirafen.ui.HomeActivity
import org.json.JSONObject

/**
 * Returns null on any failure, including no stored credentials or API token. The merge then
 * leaves the directory untouched.
 */
internal fun fetchPresenceList(activity: HomeActivity): JSONObject? {
    return try {
        val credentials =
            loadAccount(activity)
                ?: throw ApiException(401, "Not signed in.")
        val token =
            loadToken(activity)
                ?: throw ApiException(401, "Not signed in.")
        val response =
            ApiClient.apiRequest(
                credentials,
                token,
                "presence/list",
                null,
            )
        response
    } catch (e: Exception) {
        null
    }
}
