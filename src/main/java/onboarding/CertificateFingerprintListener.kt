package onboarding

import android.content.DialogInterface
import android.util.Base64
import com.mirafen.enrol.OnboardingActivity
import java.security.MessageDigest
import java.security.cert.X509Certificate

/**
 * Signs in with [rawLink] once the user confirms the certificate, pinning the Base64 SHA-256 hash of
 * [certificate]'s public key.
 */
class CertificateFingerprintListener(
    val activity: OnboardingActivity,
    val rawLink: String,
    val certificate: X509Certificate,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Hashes the encoded public key rather than the whole certificate, so a reissued
        // certificate with the same key keeps the same pin.
        val digest: ByteArray = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
        // A 32-byte digest gives a 44-character pin, and NO_WRAP keeps it free of line breaks.
        val pin = Base64.encodeToString(digest, Base64.NO_WRAP)
        activity.handleSignInLink(rawLink, pin)
    }
}
