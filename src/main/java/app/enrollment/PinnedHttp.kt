package app.enrollment

import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import javax.net.ssl.SSLContext

/** HTTP clients that trust the platform's roots or the pinned server key. */
object PinnedHttp {

    /**
     * A client for one request, with its own trust manager: the trust manager records the server
     * certificate of that request's handshake.
     */
    fun clientFor(pin: String?): Pair<OkHttpClient, PinnedTrustManager> {
        val trust = PinnedTrustManager(pin)
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        val client = OkHttpClient.Builder()
            .sslSocketFactory(tls.socketFactory, trust)
            .hostnameVerifier(PinnedHostnameVerifier(OkHostnameVerifier, pin))
            .build()
        return client to trust
    }
}
