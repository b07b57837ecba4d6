package app.calls

/**
 * The stored account as loadAccount reads it from "mirafen.account". The SIP password is not part
 * of it: it stays in the secure store and travels separately.
 */
data class SipAccount(
    val baseUrl: String,
    val pin: String?,
    val domain: String,
    val email: String,
    val displayName: String,
    val username: String,
    val authUser: String,
    val host: String,
    val port: Int,
    val transport: String,
    val mediaEncryption: String,
    val proxy: String,
    val stun: String,
    val ice: Boolean,
    val verifyTls: Boolean,
    val registerExpires: Int,
    /** A manual plain-SIP account (prefs key "manual"), with no phone system API behind it. */
    val isPlainSip: Boolean,
    val presenceEnabled: Boolean,
    val voicemailEnabled: Boolean,
    val recentsEnabled: Boolean,
) {
    /** How well the account is protected: TLS signalling and SRTP media, one of them, or neither. */
    fun securityLabel(): String = when {
        transport == "tls" && mediaEncryption != "none" -> "Encrypted"
        transport == "tls" || mediaEncryption != "none" -> "Partly encrypted"
        else -> "Not encrypted"
    }
}
