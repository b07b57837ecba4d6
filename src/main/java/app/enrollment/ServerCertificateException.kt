package app.enrollment

import java.io.IOException
import java.security.cert.X509Certificate

/**
 * The TLS handshake failed; [certificate] is the server certificate it saw (null when none came),
 * so the user can confirm its fingerprint.
 */
class ServerCertificateException(val certificate: X509Certificate?, cause: Throwable) : IOException(cause)
