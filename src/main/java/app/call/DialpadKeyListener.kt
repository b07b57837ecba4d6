/*
 * Routes a dialpad key press by mode: 0 sends DTMF and echoes the digit into CallActivity's
 * dialedDigits, 1 hands it to HomeActivity.appendDigit without DTMF, and any other mode sends DTMF
 * and echoes into MeetingActivity's textBuilder. host must be the activity its mode casts to.
 */
package app.call

import android.view.HapticFeedbackConstants
import android.view.View
import com.mirafen.sip.LinphoneManager
import com.mirafen.ui.CallActivity
import com.mirafen.ui.HomeActivity
import com.mirafen.ui.MeetingActivity
import androidx.appcompat.app.AppCompatActivity

class DialpadKeyListener(private val digit: Char, val host: AppCompatActivity, val mode: Int) : View.OnClickListener {

    /**
     * Shortcut for the home screen; always uses mode 1.
     */
    constructor(activity: HomeActivity, digit: Char) : this(digit, activity, 1)

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                LinphoneManager.sendDtmf(digit)
                val activity = host as CallActivity
                activity.dialedDigits.append(digit)
                // The whole accumulated digit string is shown, not just the latest key.
                activity.binding.subtitleText.text = activity.dialedDigits
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
            1 -> (host as HomeActivity).appendDigit(digit)
            else -> {
                LinphoneManager.sendDtmf(digit)
                val activity = host as MeetingActivity
                activity.textBuilder.append(digit)
                activity.binding.titleText.text = activity.textBuilder
                v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            }
        }
    }
}
