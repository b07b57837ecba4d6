/*
 * Runs one of several dialog click actions, chosen by an action number: sign in with a link,
 * transfer a call, set presence, open a licence download, or apply a video tier. What target and
 * view hold depends on the action, and each branch casts them to the types it expects. A target
 * and view that don't match the action fail with a ClassCastException only when the button is
 * clicked.
 */
package onboarding

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import app.binding.PresenceDialogBinding
import app.call.publishStatus
import app.calls.VideoTier
import app.enrollment.LicenceService
import app.calls.MeetingSettings
import app.calls.PresenceChoice
import app.calls.PresenceStatus
import com.mirafen.enrol.OnboardingActivity
import com.mirafen.sip.ExternalCallWatcher
import com.mirafen.sip.LinphoneManager
import com.mirafen.ui.CallActivity
import com.mirafen.ui.HomeActivity
import com.mirafen.ui.MeetingActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click handling shared by several dialogs; [action] selects which one.
 */
class DialogActionListener(
    val target: Any,
    val action: Int,
    val view: Any,
) : DialogInterface.OnClickListener {

    /**
     * Builds the licence-download action, with the activity as target and the key as view.
     */
    constructor(scope: CoroutineScope, activity: HomeActivity, licenceKey: String) : this(activity, 4, licenceKey)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            // Sign in with the typed link.
            0 -> {
                val text = (view as EditText).text.toString()
                (target as OnboardingActivity).handleSignInLink(text, null)
            }
            // Transfer to the typed extension.
            1 -> {
                val text = view as EditText
                val raw = text.text
                // A null Editable gives an empty extension; otherwise surrounding whitespace is
                // trimmed, so " 201 " transfers to "201".
                val extension = if (raw != null) raw.toString().trim() else ""
                (target as CallActivity).transferTo(extension)
            }
            // Transfer to the given number behind the "*4" prefix.
            2 -> {
                (target as CallActivity).transferTo("*4" + (view as String))
            }
            // Set the chosen presence status and note.
            3 -> {
                val choices: List<PresenceChoice> = PresenceStatus.presenceChoices
                val presenceBinding = target as PresenceDialogBinding
                val radioGroup = presenceBinding.statusGroup
                // Radio button ids are read as 1-based positions in presenceChoices: id 1 picks
                // the first choice. With nothing checked the id is -1, which gives index -2 and so
                // null; any id past the list also gives null, and the click then does nothing.
                val chosen = choices.getOrNull(radioGroup.checkedRadioButtonId - 1)
                if (chosen != null) {
                    val editText = presenceBinding.noteInput
                    val textObj = editText.text
                    val note = if (textObj != null) textObj.toString().trim() else ""
                    val home = view as HomeActivity
                    // The previous state and message are read before saveStatus overwrites them,
                    // and both go to publishStatus along with the new status and note.
                    val states = PresenceStatus.loadStatusState(home)
                    val messages = PresenceStatus.loadStatusMessage(home)
                    val status = chosen.state
                    PresenceStatus.saveStatus(home, status, note)
                    ExternalCallWatcher.userChoseStatus(home, status, note)
                    home.updateAccountBadge()
                    // Publishing runs in the activity's lifecycle scope, after the status is saved
                    // locally, the watcher is told and the badge is updated.
                    home.lifecycleScope.launch {
                        publishStatus(home, states, messages, status, note)
                    }
                }
            }
            // Open the licence download for the given key.
            4 -> {
                val licenceKey = view as String
                val context = target as HomeActivity
                // runCatching swallows any failure in building or launching the intent, such as no
                // app that can open the link, so the click then does nothing.
                runCatching {
                    val ctx = Uri.encode("")
                    val key = Uri.encode(licenceKey)
                    context.startActivity(
                        Intent("android.intent.action.VIEW", Uri.parse("${LicenceService.serverUrl(context).trimEnd('/')}/api/licence/download?sku=$ctx&key=$key")),
                    )
                }
            }
            // Apply the chosen video quality tier.
            else -> {
                // which is the index of the clicked item, so the dialog's items must be listed in
                // the same order as the tier list in target.
                val option = (target as List<VideoTier>)[which]
                val tier = option.tier
                val activity = view as MeetingActivity
                // Saves the tier under "tier" in mirafen.meetings, the preferences file that a
                // successful sign-in clears.
                activity.getSharedPreferences("mirafen.meetings", Context.MODE_PRIVATE).edit().putString("tier", tier).apply()
                // Sends the tier's width, height, frame rate and bitrate to LinphoneManager, and
                // renegotiates only while the activity shows its video preview.
                LinphoneManager.applyVideoQuality(
                    option.width,
                    option.height,
                    option.framerate,
                    option.maxBitrateKbps,
                )
                if (activity.isVideoPreviewShown) LinphoneManager.renegotiateVideo()
                // The button label is read back through MeetingSettings rather than taken from
                // option, and then the dialog is closed.
                activity.binding.seekButton.text = MeetingSettings.getSelectedTier(activity).label
                dialog.dismiss()
            }
        }
    }
}
