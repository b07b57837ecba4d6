/*
 * Performs one voicemail action off the main thread, then stores the returned count and calls
 * onDone on the caller's dispatcher. Changes to the list itself stay in the caller's onDone.
 * FetchVoicemailsCoroutine writes the same unread key, so whichever finishes last sets the badge
 * value.
 */
package app.call

import android.content.Context
import android.widget.Toast
import app.calls.VoiceMessage
import app.enrollment.ApiClient
import com.mirafen.R
import com.mirafen.ui.VoicemailActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Applies an action ("read", "unread" or "delete") to one voicemail at the server (on IO). On
 * success the server's unread count is stored for Home's badge and [onDone] updates the list;
 * a failure leaves the list as it is and says so.
 */
class UpdateVoicemailCoroutine(
    val activity: VoicemailActivity,
    val onDone: (() -> Unit)?,
    val item: VoiceMessage,
    val action: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val unread = withContext(Dispatchers.IO) {
            // runCatching maps any thrown failure to null, which takes the toast path below.
            runCatching { ApiClient.updateVoicemail(activity, item.id, action) }.getOrNull()
        }
        if (unread == null) {
            Toast.makeText(activity, R.string.voicemail_action_error, Toast.LENGTH_LONG).show()
            return
        }
        activity.getSharedPreferences("mirafen.voicemail", Context.MODE_PRIVATE).edit()
            .putInt("unread", maxOf(0, unread))
            .apply()
        // When onDone is null, only the count is stored.
        onDone?.invoke()
    }
}
