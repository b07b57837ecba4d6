/*
 * Reacts to call observations for CallActivity, with mode picking how input is read: as the
 * current call, as a new call state, or as a pending video request. The first two forward to
 * updateCallUi; the third manages activity.dialog, the video request prompt.
 */
package app.call

import com.mirafen.R
import com.mirafen.sip.LinphoneManager
import com.mirafen.ui.CallActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.linphone.core.Call

class CallStateHandler(
    private val activity: CallActivity,
    private val mode: Int
) : (Any?) -> Unit {

    override fun invoke(input: Any?) {
        when (mode) {
            MODE_CURRENT_CALL -> {
                val call = input as Call?
                if (call == null) {
                    // With no current call left the screen closes.
                    activity.finish()
                } else {
                    activity.updateCallUi(call, call.state)
                }
            }

            MODE_STATE_CHANGED -> {
                val state = input as Call.State
                // The new state is paired with whatever call LinphoneManager holds now; if there
                // is none, the update is dropped.
                LinphoneManager.currentCall.value?.let { activity.updateCallUi(it, state) }
            }

            else -> {
                val call = input as Call?
                if (call == null) {
                    activity.dialog?.dismiss()
                    activity.dialog = null
                } else if (activity.dialog?.isShowing != true) {
                    val counterText = activity.binding.counterText.text?.toString().orEmpty()
                        .ifEmpty { activity.getString(R.string.father_default_title) }

                    activity.dialog = MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.video_call_request_title)
                        .setMessage(activity.getString(R.string.video_call_request_message, counterText))
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_accept, VideoRequestDialogListener(0))
                        .setNegativeButton(R.string.btn_decline, VideoRequestDialogListener(1))
                        .show()
                }
            }
        }
    }

    companion object {
        const val MODE_CURRENT_CALL = 0
        const val MODE_STATE_CHANGED = 1
        const val MODE_VIDEO_REQUEST = 2
    }
}
