package onboarding

import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mirafen.R
import com.mirafen.enrol.OnboardingActivity
import com.mirafen.enrol.ScanActivity
import com.mirafen.ui.SipAccountActivity

/**
 * The onboarding buttons: [mode] 0 scans a QR code, 1 asks for the sign-in link as text, 2 opens
 * the manual SIP account form.
 */
class OnboardingClickListener(val activity: OnboardingActivity, val mode: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (mode) {
            0 -> activity.scanLauncher.launch(Intent(activity, ScanActivity::class.java))
            1 -> {
                val input = EditText(activity)
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                input.setHint(R.string.onboarding_link_hint)
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.onboarding_link_title)
                    .setView(input)
                    .setPositiveButton(R.string.onboarding_link_sign_in, DialogActionListener(activity, 0, input))
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show()
            }
            else -> activity.startActivity(Intent(activity, SipAccountActivity::class.java))
        }
    }
}
