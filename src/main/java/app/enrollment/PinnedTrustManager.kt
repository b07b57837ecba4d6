package app.enrollment

import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust the platform's roots, or else a server certificate whose public key's SHA-256 matches
 * the pin. With no pin set at all, this is the platform's verdict entirely. The last server
 * certificate seen is kept so a failed handshake can report it.
 */
class PinnedTrustManager(private val pin: String?) : X509TrustManager {
    /**
     * The platform's default trust manager, initialised from the system key store by passing a
     * null KeyStore.
     */
    private val delegate: X509TrustManager = run {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Written during the handshake and read by the caller after the call returns or fails.
     */
    @Volatile
    var lastServerCertificate: X509Certificate? = null
        private set

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        delegate.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        // Recorded before validation so it is still available when the check throws.
        lastServerCertificate = chain.firstOrNull()
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // A pin match overrides only a platform rejection. With no leaf, no pin or a different
            // hash, the platform's exception is rethrown.
            val leaf = chain.firstOrNull() ?: throw e
            val expected = pin ?: throw e
            val actual = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded),
                Base64.NO_WRAP,
            )
            if (actual != expected) {
                throw e
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
