/*
 * Applies observed values to HomeActivity, with the integer given at construction choosing how.
 * The value arrives untyped and is cast per branch, so a value of the wrong type throws
 * ClassCastException. Depending on the branch, it dials a history entry, shows the registration
 * state, shows or hides the current-call card and its timer, refreshes lists, or stores the unread
 * voicemail count.
 */
package app.call

import android.content.Context
import android.view.View
import app.calls.CallEntry
import com.mirafen.sip.LinphoneManager
import com.mirafen.ui.HomeActivity
import org.linphone.core.Call
import org.linphone.core.RegistrationState
import app.account.loadAccount

/**
 * Branches 0 and else expect a CallEntry, 1 a RegistrationState, 2 a nullable Call and 5 a
 * nullable Int. Branches 3 and 4 ignore the value.
 */
class HomeObserver(
    val activity: HomeActivity,
    val action: Int
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (this.action) {

            0 -> {
                val e = value as CallEntry
                // Identical to the else branch except that it passes true instead of false.
                this.activity.placeCall(e.number, true)
            }

            1 -> {
                val s = value as RegistrationState
                this.activity.updateRegistrationStatus(s)
            }

            2 -> {
                val call = value as Call?
                if (call == null) {
                    this.activity.binding.callCard.setVisibility(View.GONE)
                    // When the call ends the timer is stopped, and any offset on the card is
                    // cleared so it returns to its laid-out position when shown again.
                    this.activity.handler.removeCallbacks(this.activity.callTimerTick)
                    this.activity.binding.callCard.setTranslationX(0.0f)
                    this.activity.binding.callCard.setTranslationY(0.0f)
                } else {
                    this.activity.binding.callCard.setVisibility(View.VISIBLE)
                    this.activity.updateCurrentCall(call)
                    // Removing before posting leaves at most one tick pending, and the first tick
                    // runs after 1000 ms.
                    this.activity.handler.removeCallbacks(this.activity.callTimerTick)
                    this.activity.handler.postDelayed(this.activity.callTimerTick, 1000L)
                }
                // Runs whether the call started or ended.
                this.activity.updateBottomSheetState()
            }

            3 -> {
                // Re-reads the current call instead of using the value, and does nothing when
                // there is no call.
                val call = LinphoneManager.currentCall.value
                if (call != null) {
                    this.activity.updateCurrentCall(call)
                }
            }

            4 -> {
                val acc = loadAccount(this.activity)
                // Call history takes precedence. Dialpad results are refreshed only when history
                // is off and the history tab is selected.
                if (acc != null && acc.isPlainSip) {
                    this.activity.rebuildCallHistory()
                } else if (this.activity.historyTabSelected) {
                    this.activity.updateDialpadResults()
                }
            }

            5 -> {
                val rawCount = value as Int?
                if (rawCount == null) return
                // Negative counts are stored as zero, so -3 becomes 0. A null value skips both the
                // write and the badge update.
                val countFinal = if (rawCount >= 0) rawCount else 0
                // apply() updates the in-memory preferences at once, so a read of "unread" right
                // afterwards already sees countFinal.
                this.activity.getSharedPreferences("mirafen.voicemail", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("unread", countFinal)
                    .apply()
                this.activity.updateVoicemailBadge()
                return
            }

            else -> {
                val e2 = value as CallEntry
                this.activity.placeCall(e2.number, false)
            }
        }
    }
}
