/*
 * Fetches the meetings config off the main thread and saves it through MeetingSettings.saveConfig;
 * a null reply, like a thrown failure, leaves the saved config as it was.
 */
package app.call

import app.calls.MeetingSettings
import app.enrollment.ApiClient
import com.mirafen.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshMeetingsConfig(activity: HomeActivity) {
    val config = withContext(Dispatchers.IO) {
        // Any thrown failure leaves the saved meeting config as it was.
        runCatching {
            ApiClient.fetchMeetings(activity)
        }
    }.getOrNull() ?: return
    MeetingSettings.saveConfig(activity, config)
}
