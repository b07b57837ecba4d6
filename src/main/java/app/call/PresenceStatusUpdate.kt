/*
 * Runs fetchPresence on the IO dispatcher. On a response it saves the state, defaulting to
 * available, and the message, then refreshes the account badge. A null fetch changes nothing.
 */
package app.call

import app.calls.PresenceStatus
import com.mirafen.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updatePresenceStatus(activity: HomeActivity) {
    val data = withContext(Dispatchers.IO) {
        fetchPresence(activity)
    } ?: return
    PresenceStatus.saveStatus(
        activity,
        data.optString("state", "available"),
        data.optString("message"),
    )
    activity.updateAccountBadge()
}
