/*
 * Lets a pinned server pass hostname checking even when the default verifier rejects it, using the
 * same pin that PinnedTrustManager applies during chain validation.
 */
package app.enrollment

import android.util.Base64
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/**
 * Accepts what the default verifier accepts, or a session whose leaf certificate's public key
 * matches the pin.
 */
class PinnedHostnameVerifier(
    private val delegate: HostnameVerifier,
    private val pin: String?,
) : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession): Boolean {
        if (delegate.verify(hostname, session)) {
            return true
        }
        // Only the first peer certificate is checked; a missing or non-X.509 leaf, or a null pin,
        // means rejection.
        val leaf = session.peerCertificates.firstOrNull() as? X509Certificate ?: return false
        val expected = pin ?: return false
        val actual = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded),
            Base64.NO_WRAP,
        )
        // The hash is formed exactly as redeemCode stores it, so the strings match only for the
        // same public key.
        return actual == expected
    }
}
