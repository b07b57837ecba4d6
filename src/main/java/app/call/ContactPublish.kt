/*
 * Runs sendPresenceOrNull on the IO dispatcher and then reacts on the caller's thread. A null
 * result saves the state and message locally, refreshes the account badge and shows an offline
 * toast. A result whose published flag is false only shows a toast.
 */
package app.call

import android.widget.Toast
import app.calls.PresenceStatus
import com.mirafen.R
import com.mirafen.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun publishStatus(
    activity: HomeActivity,
    state: String,
    message: String,
    presence: String,
    note: String,
) {
    val published = withContext(Dispatchers.IO) {
        sendPresenceOrNull(activity, presence, note)
    }
    if (published == null) {
        PresenceStatus.saveStatus(activity, state, message)
        activity.updateAccountBadge()
        Toast.makeText(activity, R.string.presence_offline, Toast.LENGTH_LONG).show()
    } else if (!published.optBoolean("published", true)) {
        Toast.makeText(activity, R.string.presence_not_published, Toast.LENGTH_LONG).show()
    }
}
