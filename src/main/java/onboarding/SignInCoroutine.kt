/*
 * Runs the sign-in request on the IO dispatcher, then handles its Result back in the caller's
 * context. On success it clears the cached directory, meetings, status and phone-contact
 * preferences, starts the SIP service and replaces onboarding with the home screen. On a
 * certificate error that carries a certificate, it shows that certificate's fingerprint and lets
 * the user retry with the key pinned through CertificateFingerprintListener. Any other failure
 * shows an error message.
 */
package onboarding

import android.content.Context
import android.content.Intent
import app.enrollment.EnrollLink
import app.enrollment.ServerCertificateException
import com.mirafen.R
import com.mirafen.enrol.OnboardingActivity
import com.mirafen.sip.SipService
import com.mirafen.ui.HomeActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Signs in on the IO dispatcher. The happy path ends by starting [SipService] and opening
 * [HomeActivity]; an unrecognised server certificate asks the user to confirm its fingerprint.
 */
suspend fun signIn(
    activity: OnboardingActivity,
    link: EnrollLink,
    pin: String?,
    rawLink: String,
) {
    val result = withContext(Dispatchers.IO) {
        signInBlock(activity, link, pin)
    }
    // Busy state is cleared before either outcome is handled, so the screen is usable again after
    // a failure too.
    activity.setBusy(false)
    val account = result.getOrNull()
    if (account != null) {
        // Clear data cached for the previous account.
        activity.getSharedPreferences("mirafen.directory", Context.MODE_PRIVATE).edit().clear().apply()
        activity.getSharedPreferences("mirafen.meetings", Context.MODE_PRIVATE).edit().clear().apply()
        activity.getSharedPreferences("mirafen.status", Context.MODE_PRIVATE).edit().clear().apply()
        activity.getSharedPreferences("mirafen.phonecontacts", Context.MODE_PRIVATE).edit().clear().apply()
        SipService.start(activity)
        activity.startActivity(Intent(activity, HomeActivity::class.java))
        activity.finish()
    }
    // A Result holds either a value or an exception, never both, so only one of the two branches
    // runs.
    val exception = result.exceptionOrNull()
    if (exception != null) {
        if (exception is ServerCertificateException) {
            val certificate = exception.certificate
            if (certificate == null) {
                activity.showError("Could not establish a secure connection to that server.")
            } else {
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle("Unrecognised server certificate")
                // The fingerprint shown hashes the whole encoded certificate, but confirming pins
                // a hash of only its public key, so the two values differ. The bytes are shown as
                // uppercase hex pairs joined by colons, so bytes 0x0A and 0xFF read "0A:FF".
                val fp = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                builder.setMessage(
                    "No public authority vouches for this phone system's certificate, which is " +
                        "normal for a system on your own network.\n\n" +
                        "Ask your administrator to confirm this fingerprint matches the one " +
                        "shown on the Mobile App page:\n\n" +
                        fp.joinToString(":") { "%02X".format(it) },
                )
                builder.setPositiveButton("It matches", CertificateFingerprintListener(activity, rawLink, certificate))
                // Cancel has no listener, so it only closes the dialog and no sign-in follows.
                builder.setNegativeButton(R.string.btn_cancel, null)
                builder.show()
            }
        } else {
            // Uses a generic message when the exception carries none.
            val message = exception.message ?: "Could not sign in."
            activity.showError(message)
        }
    }
}
