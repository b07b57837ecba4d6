/*
 * Handles clicks for the call screen's buttons, with actionId choosing what one shared listener
 * class does. Most branches call LinphoneManager and then mirror the new state in CallActivity's
 * views and fields; the transfer and quality branches open dialogs whose positive buttons delegate
 * to DialogActionListener.
 */
package app.call

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.mirafen.R
import onboarding.DialogActionListener
import com.mirafen.sip.LinphoneManager
import com.mirafen.ui.CallActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.account.loadAccount

class CallActionListener(
    private val activity: CallActivity,
    private val actionId: Int
) : View.OnClickListener {

    companion object {
        private const val ACTION_HANGUP = 0
        private const val ACTION_MUTE = 1
        private const val ACTION_SPEAKER = 2
        private const val ACTION_CAMERA = 3
        private const val ACTION_SHOW_KEYPAD = 5
        private const val ACTION_HIDE_KEYPAD = 6
        private const val ACTION_TRANSFER = 7
    }

    override fun onClick(v: View) {
        when (actionId) {
            ACTION_HANGUP -> {
                LinphoneManager.hangUp(null)
                activity.finish()
            }

            ACTION_MUTE -> {
                // The state is read before toggling, so the icon and text below pick from the old
                // value: if it was muted, the call is now unmuted and shows ic_mic_on and
                // btn_mute.
                val currentlyMuted = LinphoneManager.isMuted()
                LinphoneManager.setMuted(!currentlyMuted)
                activity.binding.zoomOutButton.setImageResource(
                    if (currentlyMuted) R.drawable.ic_mic_on else R.drawable.ic_mic_off
                )
                activity.binding.statusText.setText(
                    if (currentlyMuted) R.string.btn_mute else R.string.in_call
                )
                activity.setButtonActive(activity.binding.zoomOutButton, !currentlyMuted)
            }

            ACTION_SPEAKER -> {
                // speakerOn is flipped first so the same new value drives LinphoneManager, the
                // label and the button highlight.
                activity.speakerOn = !activity.speakerOn
                LinphoneManager.setSpeaker(activity.speakerOn)
                activity.binding.recordLabel.setText(
                    if (activity.speakerOn) R.string.btn_lock else R.string.keypad
                )
                activity.setButtonActive(activity.binding.recordButton, activity.speakerOn)
            }

            ACTION_CAMERA -> {
                // previewVisible is flipped before the request and flipped back if requestVideo
                // reports failure, leaving the UI untouched.
                activity.previewVisible = !activity.previewVisible
                val success = LinphoneManager.requestVideo(activity.previewVisible)
                if (!success) {
                    activity.previewVisible = !activity.previewVisible
                } else {
                    activity.setVideoButtonState(activity.previewVisible)
                    activity.binding.detailText.visibility = View.GONE
                    // Pending tasks are removed before reposting so repeated taps never stack
                    // timers: hideTask then runs 4000 ms and showTask 20000 ms after the latest
                    // enable.
                    activity.handler.removeCallbacks(activity.hideTask)
                    activity.handler.removeCallbacks(activity.showTask)
                    if (activity.previewVisible) {
                        activity.handler.postDelayed(activity.hideTask, 4000)
                        activity.handler.postDelayed(activity.showTask, 20000)
                    } else {
                        // Disabling video also clears videoLarge.
                        activity.videoLarge = false
                    }
                }
            }

            // Action 4 has no named constant; it flips videoLarge and lets updateVideoSize apply
            // it.
            4 -> {
                activity.videoLarge = !activity.videoLarge
                activity.updateVideoSize()
            }

            ACTION_SHOW_KEYPAD -> {
                activity.setKeypadVisible(true)
            }

            ACTION_HIDE_KEYPAD -> {
                activity.setKeypadVisible(false)
            }

            ACTION_TRANSFER -> {
                val editText = EditText(activity).apply {
                    inputType = InputType.TYPE_CLASS_PHONE
                    setHint(R.string.sip_create_placeholder)
                }

                val density = activity.resources.displayMetrics.density
                // 20 dp of padding in pixels, e.g. 40 at density 2, used for the sides with half
                // that on top.
                val padding = (20 * density).toInt()
                val container = FrameLayout(activity).apply {
                    setPadding(padding, padding / 2, padding, 0)
                    addView(editText)
                }

                val dialogListener = DialogActionListener(activity, 1, editText)
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.sip_create_title)
                    .setMessage(R.string.sip_create_body)
                    .setView(container)
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.sip_create_confirm, dialogListener)
                    .show()
            }

            else -> {
                // Any other actionId opens the quality dialog, but only when a stored account has
                // a non-empty username; otherwise the click does nothing.
                val account = loadAccount(activity)
                val username = account?.username ?: ""
                if (username.isNotEmpty()) {
                    // Falls back to the stats_unavailable string when counterText is null or
                    // empty.
                    val statsText = activity.binding.counterText.text
                        ?.toString()
                        ?.takeIf { it.isNotEmpty() }
                        ?: activity.getString(R.string.stats_unavailable)

                    val dialogListener = DialogActionListener(activity, 2, username)
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.quality_title)
                        .setMessage(activity.getString(R.string.quality_message, statsText))
                        .setNegativeButton(R.string.btn_cancel, null)
                        .setPositiveButton(R.string.quality_send, dialogListener)
                        .show()
                }
            }
        }
    }
}
