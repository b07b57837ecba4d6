/*
 * Runs fetchVoicemailSummaryOrNull on the IO dispatcher. On a response it stores the enabled flag,
 * defaulting to true, and the unread count, then refreshes the voicemail badge.
 */
package app.call

import android.content.Context
import com.mirafen.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshVoicemail(activity: HomeActivity) {
    val data = withContext(Dispatchers.IO) {
        fetchVoicemailSummaryOrNull(activity)
    } ?: return
    val enabled = data.optBoolean("enabled", true)
    // A missing count reads as 0, and maxOf stores negative counts as 0.
    val totalCount = data.optInt("new")
    activity.getSharedPreferences("mirafen.voicemail", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .putInt("unread", maxOf(0, totalCount))
            .apply()
    activity.updateVoicemailBadge()
}
