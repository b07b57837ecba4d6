/*
 * Runnable posted on CallActivity's handler: type 0 shows the portrait hint in detailText while
 * the preview is visible and the current call has no video enabled; any other type stops the video
 * preview.
 */
package app.call

import android.view.View
import com.mirafen.R
import com.mirafen.sip.LinphoneManager
import com.mirafen.ui.CallActivity

class CallHintTask(
    private val activity: CallActivity,
    private val actionType: Int
) : Runnable {

    override fun run() {
        when (actionType) {
            0 -> {
                if (activity.previewVisible) {
                    val currentCall = LinphoneManager.currentCall.value
                    if (currentCall != null && currentCall.currentParams?.isVideoEnabled == true) {
                        return
                    }
                    activity.binding.detailText.setText(R.string.video_portrait_hint)
                    activity.binding.detailText.visibility = View.VISIBLE
                }
            }

            else -> {
                activity.stopVideoPreview()
            }
        }
    }
}
