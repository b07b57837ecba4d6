/*
 * Handles taps on the home screen, with the integer fixed at construction choosing which response
 * runs: show the registration label briefly, expand the dial sheet, delete one dialed digit, open
 * the screen for the current call, dial the typed number, edit presence, or open voicemail or
 * meetings. Every branch works through the HomeActivity it was given, using its view binding, its
 * handler, its bottom sheet and its navigation. The presence branch builds its dialog view by hand
 * and hands the confirmed choice to DialogActionListener.
 */
package app.call

import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import app.calls.MeetingSettings
import app.calls.PresenceStatus
import com.mirafen.R
import com.mirafen.sip.LinphoneManager
import com.mirafen.ui.CallActivity
import com.mirafen.ui.HomeActivity
import com.mirafen.ui.MeetingActivity
import com.mirafen.ui.MeetingsActivity
import com.mirafen.ui.VoicemailActivity
import com.google.android.material.textfield.TextInputEditText
import onboarding.DialogActionListener
import org.linphone.core.Call
import androidx.viewbinding.ViewBindings
import app.binding.PresenceDialogBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Values 0 through 6 each select one branch of onClick, and any other value opens the meetings
 * list.
 */
class HomeClickListener(
    val activity: HomeActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val act = this.activity
        when (this.action) {
            0 -> {
                act.binding.statusText.setText(act.registrationLabel)
                act.binding.statusText.setVisibility(View.VISIBLE)

                // Removing the pending runnable before posting it again restarts the timer.
                // Repeated taps then keep the label up for 2500 ms after the last tap, instead of
                // an earlier pending runnable clearing it too soon.
                val handler = act.handler
                val runnable = act.clearStatusRunnable
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, 2500L)
                return
            }
            1 -> {
                act.getBottomSheet().state = BottomSheetBehavior.STATE_EXPANDED
                return
            }
            2 -> {
                // Deletes only the last character, so "123" becomes "12". Null or empty text is
                // left unchanged.
                val text = act.binding.dialInput.getText()
                if (text != null) {
                    val len = text.length
                    if (len > 0) {
                        text.delete(len - 1, len)
                    }
                }
                return
            }
            3 -> {
                val call = LinphoneManager.currentCall.value
                // When there is no current call or no remote username, an empty room name is
                // checked instead.
                val remoteAddr = call?.remoteAddress?.username
                val targetRoom = if (remoteAddr != null) remoteAddr else ""
                val isMeetingRoom = MeetingSettings.hasRoom(act, targetRoom)
                // Only a username that MeetingSettings knows as a room opens MeetingActivity, with
                // the name passed as an extra. All other calls open CallActivity.
                if (isMeetingRoom) {
                    val meetingIntent = Intent(act, MeetingActivity::class.java)
                        .putExtra("com.mirafen.MEETING_ROOM", targetRoom)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    act.startActivity(meetingIntent)
                } else {
                    val callIntent = Intent(act, CallActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    act.startActivity(callIntent)
                }
                return
            }
            4 -> {
                val text = act.binding.dialInput.getText()
                val str = text?.toString()
                // Surrounding whitespace is trimmed, so "  101 " dials "101". Input that is blank
                // returns early and leaves the field and the sheet as they were.
                val trimmedNum = if (str != null) str.trim() else null
                val num = if (trimmedNum != null) trimmedNum else ""
                if (num.length == 0) return
                // The false flag differs from the history-entry dial in HomeObserver, which passes
                // true for the same number.
                act.placeCall(num, false)
                val text2 = act.binding.dialInput.getText()
                // The field is cleared and the sheet hidden only after placeCall has been issued.
                if (text2 != null) {
                    text2.clear()
                }
                act.getBottomSheet().state = BottomSheetBehavior.STATE_HIDDEN
                return
            }
            5 -> {
                val inflate = act.layoutInflater.inflate(R.layout.two_step_auth_view, null, false)
                // missingId follows the lookup currently being attempted, so the exception below
                // names the first child view that could not be found.
                var missingId = R.id.dialView
                val ti = ViewBindings.findChildViewById<TextInputEditText>(inflate, R.id.dialView)
                if (ti != null) {
                    missingId = R.id.input
                    val rg = ViewBindings.findChildViewById<RadioGroup>(inflate, R.id.input)
                    if (rg != null) {
                        // The inflated root must be a LinearLayout, otherwise this cast throws.
                        val binding = PresenceDialogBinding(inflate as LinearLayout, ti, rg)
                        val savedState = PresenceStatus.loadStatusState(act)
                        // Button ids start at 1: the first choice gets 1 and the second gets 2.
                        // This keeps them apart from the -1 that RadioGroup reports when nothing
                        // is checked.
                        var idCounter = 0
                        val tRadioGroup = binding.statusGroup
                        for (choice in PresenceStatus.presenceChoices) {
                            val rb = RadioButton(act)
                            rb.setId(idCounter + 1)
                            rb.setText(choice.label)
                            rb.setTextSize(16.0f)

                            // Converts 48 dp to pixels, so a density of 2.0 gives 96 px.
                            val minHeight = (48 * rb.resources.displayMetrics.density).toInt()
                            rb.setMinHeight(minHeight)

                            // Only a choice whose state equals the saved state starts checked.
                            rb.setChecked(choice.state == savedState)

                            val buttonTint = ColorStateList.valueOf(choice.colour)
                            rb.setButtonTintList(buttonTint)

                            // Adds 8 dp to the existing left padding, which is 24 px at density
                            // 3.0.
                            val paddingStart = (8 * rb.resources.displayMetrics.density).toInt()
                            rb.setPadding(
                                rb.paddingLeft + paddingStart,
                                rb.paddingTop,
                                rb.paddingRight,
                                rb.paddingBottom
                            )
                            tRadioGroup.addView(rb)
                            idCounter++
                        }

                        // If the saved state matched no choice, nothing is checked and the first
                        // button (id 1) is selected.
                        if (tRadioGroup.getCheckedRadioButtonId() <= 0) {
                            tRadioGroup.check(1)
                        }

                        val currentMessage = PresenceStatus.loadStatusMessage(act)
                        binding.noteInput.setText(currentMessage)

                        val builder = MaterialAlertDialogBuilder(act)
                        builder.setTitle(R.string.changeQughtNameQuestion)
                        builder.setView(binding.root)
                        builder.setNegativeButton(R.string.pref_incoming_listen_wifi_mode_summary_b, null)
                        // The negative button has no listener and only dismisses the dialog. The
                        // positive button passes the binding and code 3 to DialogActionListener.
                        builder.setPositiveButton(R.string.alert_dialog_anar_identify_self_extra_or_this_operator, DialogActionListener(binding, 3, act))
                        builder.show()
                        return
                    }
                }
                // Reached only when one of the two lookups returned null.
                val missingResName = inflate.resources.getResourceName(missingId)
                throw NullPointerException("Missing required view with ID: ".plus(missingResName))
            }
            6 -> {
                // Unlike the call and meeting intents, this one adds no NEW_TASK flag.
                val vmIntent = Intent(act, VoicemailActivity::class.java)
                act.startActivity(vmIntent)
                return
            }
            else -> {
                val mtgIntent = Intent(act, MeetingsActivity::class.java)
                act.startActivity(mtgIntent)
                return
            }
        }
    }
}
