/*
 * Keeps the SIP account in two places: plain settings in private SharedPreferences, and the SIP
 * password and API token in SecureStore. saveAccount rewrites every setting from a server JSON
 * reply, adds the secrets, then rereads the result through loadAccount. Both functions therefore
 * have to agree on keys and defaults. loadAccount treats a missing user or a missing password as
 * no account, and clearAccount empties both stores.
 */
package app.account

import android.content.Context
import app.calls.SipAccount
import app.enrollment.ApiException
import org.json.JSONObject
import secure.SecureStore

/**
 * The stored account: SharedPreferences "mirafen.account" for the settings, the secure store for
 * the SIP password and the API token.
 */

private const val ACCOUNT_PREFS = "mirafen.account"

/** The stored account, or null when none is stored or its SIP password is missing. */
fun loadAccount(context: Context): SipAccount? {
    val prefs = context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE)
    // A missing sip_user key means no account. saveAccount stores optString's result, which is an
    // empty string rather than null when the reply lacks the key, so an account saved that way
    // still loads.
    val username = prefs.getString("sip_user", null) ?: return null
    // Only the password's presence is checked; its value is never put into the SipAccount.
    if (SecureStore(context).read("sip_password") == null) return null
    val host = prefs.getString("sip_host", "").orEmpty()
    val transport = prefs.getString("sip_transport", "udp").orEmpty()
    // These defaults match saveAccount's. The port follows the transport: a stored transport of
    // "tls" with no port gives 5061, and "udp" gives 5060. Domain falls back to host only when no
    // domain key is stored at all.
    return SipAccount(
        baseUrl = prefs.getString("base_url", "").orEmpty(),
        pin = prefs.getString("pin", null),
        domain = prefs.getString("domain", null) ?: host,
        email = prefs.getString("email", "").orEmpty(),
        displayName = prefs.getString("display_name", "").orEmpty(),
        username = username,
        authUser = prefs.getString("auth_user", "").orEmpty(),
        host = host,
        port = prefs.getInt("sip_port", if (transport == "tls") 5061 else 5060),
        transport = transport,
        mediaEncryption = prefs.getString("srtp", "none").orEmpty(),
        proxy = prefs.getString("proxy", "").orEmpty(),
        stun = prefs.getString("stun", "").orEmpty(),
        ice = prefs.getBoolean("ice", false),
        verifyTls = prefs.getBoolean("verify_tls", true),
        registerExpires = prefs.getInt("register_expires", 600),
        isPlainSip = prefs.getBoolean("manual", false),
        presenceEnabled = prefs.getBoolean("presence_enabled", false),
        voicemailEnabled = prefs.getBoolean("voicemail_enabled", false),
        recentsEnabled = prefs.getBoolean("recents_enabled", false),
    )
}

/** The API token of an enrolled account. */
fun loadToken(context: Context): String? = SecureStore(context).read("api_token")

/**
 * Store the account an enrolment or config reply describes. A null token keeps the stored one;
 * the SIP password is kept when the reply carries none. Returns the account as loadAccount reads it.
 */
fun saveAccount(context: Context, baseUrl: String, data: JSONObject, token: String?, pin: String?): SipAccount {
    // Read first because the default port below depends on it.
    val transport = data.optString("sip_transport", "udp")
    context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit().run {
        // clear() in the same editor drops every key of the previous account before the puts
        // apply. A field the reply omits therefore does not survive from an earlier account, and
        // manual is reset to false.
        clear()
        putBoolean("manual", false)
        putString("base_url", baseUrl)
        putString("pin", pin)
        putString("domain", data.optString("domain"))
        putString("email", data.optString("email"))
        putString("display_name", data.optString("display_name"))
        putString("sip_user", data.optString("sip_user"))
        putString("auth_user", data.optString("auth_user"))
        putString("sip_host", data.optString("sip_host"))
        putInt("sip_port", data.optInt("sip_port", if (transport == "tls") 5061 else 5060))
        putString("proxy", data.optString("proxy"))
        putString("sip_transport", transport)
        putString("srtp", data.optString("srtp", "none"))
        putString("stun", data.optString("stun"))
        putBoolean("ice", data.optBoolean("ice"))
        putBoolean("verify_tls", data.optBoolean("verify_tls", true))
        putInt("register_expires", data.optInt("register_expires", 600))
        putBoolean("presence_enabled", data.optBoolean("presence_enabled"))
        putBoolean("voicemail_enabled", data.optBoolean("voicemail_enabled"))
        putBoolean("recents_enabled", data.optBoolean("recents_enabled"))
        // commit writes synchronously, so the loadAccount call below sees these values.
        commit()
    }
    val store = SecureStore(context)
    // An empty or absent sip_password leaves the stored one untouched.
    data.optString("sip_password").takeIf { it.isNotEmpty() }?.let { store.put("sip_password", it) }
    if (token != null) store.put("api_token", token)
    // Throws when no SIP password is stored after this save, for example when the reply carried
    // none and none was stored from before.
    return loadAccount(context) ?: throw ApiException(500, "The server did not send the SIP account.")
}

/** Forget the account and its secrets (sign-out). */
fun clearAccount(context: Context) {
    // The settings are cleared and committed first, then SecureStore is asked to clear the
    // secrets.
    context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    SecureStore(context).clear()
}
