/*
 * Handles actions on a single voicemail entry, with the integer given at construction choosing the
 * action. Action 0 toggles playback, using the activity's playbackPosition as the id of the
 * message that is playing. Action 1 stops playback and calls the sender back through
 * TelecomBridge. Any other value opens a dialog of options whose picks go to
 * VoicemailActionDialogListener.
 */
package app.call

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.calls.VoiceMessage
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mirafen.R
import com.mirafen.sip.TelecomBridge
import com.mirafen.ui.VoicemailActivity
import kotlinx.coroutines.launch

class VoicemailActionHandler(
    val activity: VoicemailActivity,
    val action: Int
) : (VoiceMessage) -> Unit {

    override fun invoke(v: VoiceMessage) {
        when (action) {

            0 -> {
                val targetId = v.id
                val currentPos = activity.playbackPosition
                // Tapping the message that is already playing only stops it. Tapping another one
                // stops it, records the new id, selects that row and starts a coroutine that is
                // cancelled together with the activity's lifecycle.
                if (targetId == currentPos) {
                    activity.stopPlayback()
                } else {
                    activity.stopPlayback()
                    activity.playbackPosition = targetId
                    activity.adapter.setSelectedId(targetId, 0)
                    activity.lifecycleScope.launch(block = PlayVoicemailCoroutine(activity, v, null))
                }
            }

            1 -> {
                val number = v.from
                // An empty sender number returns before playback is stopped.
                if (number.length == 0) return
                activity.stopPlayback()
                // A false result from placeCall is reported with a long toast.
                if (!TelecomBridge.placeCall(activity, number, false)) {
                    Toast.makeText(activity, R.string.add_account_fix_gate_no_safe_password_connect, Toast.LENGTH_LONG).show()
                }
            }

            else -> {
                val answered = v.isNew
                // The label of the first option depends on isNew.
                val titleRes = if (answered) R.string.info_voicemail_login_2fa_set_insecure_symbolic_name else R.string.info_voicemail_login_2fa_set_insecure_symbolic_slot
                val markReadText = activity.getString(titleRes)
                val builder = MaterialAlertDialogBuilder(activity)
                // The title falls back from the display name to the number, and then to a fixed
                // string when both are empty.
                val callerName = if (v.fromName.isNotEmpty()) v.fromName else v.from
                val finalTitle = if (callerName.isNotEmpty()) callerName else activity.getString(R.string.info_no_accounts)
                builder.setTitle(finalTitle)
                val items = arrayOf<CharSequence?>(markReadText, activity.getString(R.string.alert_dialog_island_kick_other_device))
                // The listener receives the tapped index, 0 or 1, matching the order of items.
                val listener = VoicemailActionDialogListener(0, v, activity)
                builder.setItems(items, listener)
                builder.setNegativeButton(R.string.pref_incoming_listen_wifi_mode_summary_b, null)
                builder.show()
            }
        }
    }
}
