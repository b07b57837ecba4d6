package app.call

import app.account.AccountStore
import app.enrollment.ApiClient
import app.enrollment.ApiException
import com.mirafen.ui.HomeActivity
import org.json.JSONObject

/**
 * Returns null on any failure, including no stored credentials or licence key, so callers cannot
 * tell the causes apart.
 */
internal fun fetchPresence(activity: HomeActivity): JSONObject? {
    return try {
        val credentials =
            AccountStore.credentials(activity)
                ?: throw ApiException(401, "Not signed in.")
        val licence =
            AccountStore.licenceKey(activity)
                ?: throw ApiException(401, "Not signed in.")
        ApiClient.request(
            credentials,
            licence,
            "presence",
            null,
        )
    } catch (e: Exception) {
        null
    }
}
