/*
 * Wraps the phone system's HTTP API for the handset: enrolment, config, presence, contacts,
 * voicemail, meetings and call history. Most public calls first load the stored account and token,
 * and fail with a local 401 ApiException when either is missing. Most of them then go through
 * apiRequest, which builds the bearer request and hands it to executeStructured. Every request
 * uses a client from PinnedHttp.clientFor with a pin, and a failed handshake is reported with the
 * certificate the paired trust manager last saw. The account, token and pin are written by
 * saveAccount, which redeemCode calls after a successful enrolment.
 */
package app.enrollment

import android.content.Context
import android.os.Build
import android.util.Base64
import app.account.loadAccount
import app.account.loadToken
import app.account.saveAccount
import app.calls.ContactItem
import app.calls.SipAccount
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import javax.net.ssl.SSLHandshakeException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls to the phone system's app API. Every request goes through the pinned client; all but
 * the enrolment exchange carry the stored API token as a bearer.
 */
object ApiClient {

/**
 * Shared content type for every JSON body posted here; the charset states the UTF-8 encoding to
 * the server.
 */
private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Redeem an enrolment code: post it with a description of the device, then store the account
 * and the API token the server returns.
 */
@JvmStatic
@Throws(IOException::class)
fun redeemCode(context: Context, link: EnrollLink, pin: String?): SipAccount {
    // Only the code and a device description are sent, with no Authorization header, since no
    // token is held yet.
    val body = JSONObject().apply {
        put("code", link.code)
        put("device", JSONObject().apply {
            put("platform", "android")
            // trim drops the joining space when a build field is blank, so an empty manufacturer
            // gives just the model.
            put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            put("os_version", Build.VERSION.RELEASE)
            put("app_version", "1.0.21")
        })
    }
    // The caller's pin may be null, in which case trust rests on the platform's verdict alone;
    // trust also records the certificate the server presents, so it can be pinned below.
    val (client, trust) = PinnedHttp.clientFor(pin)
    val request = Request.Builder()
        .url("${link.baseUrl}/app/v1/enroll")
        .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
        .build()
    // A reply without a non-empty api_token is rejected with a local 500, including the empty
    // object that an unparsable 2xx body becomes.
    val data = executeStructured(client, trust, request)
    val token = data.optString("api_token").ifEmpty {
        throw ApiException(500, "The server did not issue a sign-in token.")
    }
    // Pin the public key of the certificate the server presented during enrolment.
    val certificatePin = trust.lastServerCertificate?.let {
        // The pin is the Base64 (no wrap) SHA-256 of the DER-encoded public key, the same form
        // PinnedHostnameVerifier compares; it stays null when no certificate was captured.
        Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(it.publicKey.encoded),
            Base64.NO_WRAP,
        )
    }
    // The whole reply is handed over, so saveAccount reads the account fields from it alongside
    // the token and pin.
    return saveAccount(context, link.baseUrl, data, token, certificatePin)
}

/**
 * Runs a request and returns its JSON body, or throws ApiException with the best message it can
 * find. A TLS handshake failure becomes ServerCertificateException carrying whatever leaf the
 * trust manager saw.
 */
private fun executeStructured(client: OkHttpClient, trust: PinnedTrustManager, request: Request): JSONObject {
    val response = try {
        client.newCall(request).execute()
    } catch (e: SSLHandshakeException) {
        throw ServerCertificateException(trust.lastServerCertificate, e)
    }
    response.use {
        val text = it.body?.string().orEmpty()
        // A body that is not a JSON object is treated as an empty object, so the status code alone
        // decides the outcome.
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            JSONObject()
        }
        // The ok flag defaults to the HTTP result, so a 2xx without ok passes, while a 200
        // carrying ok false still throws, with code 200.
        if (!it.isSuccessful || !json.optBoolean("ok", it.isSuccessful)) {
            // The message is taken from error, then message, then errorMessage; a 404 whose body
            // has neither field yields the expired-code text.
            val message = json.optString("error")
                .ifEmpty { json.optString("message").ifEmpty { errorMessage(it.code) } }
            throw ApiException(it.code, message)
        }
        return json
    }
}

/** Carry out one authenticated call. The bearer travels in the header, never the path. */
@JvmStatic
@Throws(IOException::class)
fun apiRequest(account: SipAccount, token: String, action: String, body: JSONObject?): JSONObject {
    // Same pipeline as enrolment, but authenticated with the stored token and checked against the
    // stored account's pin; the domain header carries account.domain.
    val (client, trust) = PinnedHttp.clientFor(account.pin)
    val builder = Request.Builder()
        .url("${account.baseUrl}/app/v1/$action")
        .header("Authorization", "Bearer $token")
        .header("X-Mirafen-Domain", account.domain)
    // A null body selects GET; any object, even an empty one, is sent as a POST.
    if (body == null) {
        builder.get()
    } else {
        builder.post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
    }
    return executeStructured(client, trust, builder.build())
}

@JvmStatic
@Throws(IOException::class)
fun fetchRoster(context: Context, extension: String): JSONObject {
    // Neither check makes a network call; a missing account or token is reported straight away as
    // a local 401.
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    // The extension is placed in the path as given, without encoding.
    return apiRequest(account, token, "meetings/roster/$extension", null)
}

@JvmStatic
@Throws(IOException::class)
fun fetchMeetings(context: Context): JSONObject {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    return apiRequest(account, token, "meetings", null)
}

@JvmStatic
@Throws(IOException::class)
fun fetchVoicemails(context: Context): JSONObject {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    return apiRequest(account, token, "voicemail", null)
}

/** Download one voicemail's audio to `dest`; a partly written file is deleted on failure. */
@JvmStatic
@Throws(IOException::class)
fun downloadVoicemail(context: Context, voicemailId: Long, dest: File) {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    val (client, trust) = PinnedHttp.clientFor(account.pin)
    val request = Request.Builder()
        .url("${account.baseUrl}/app/v1/voicemail/audio/$voicemailId")
        .header("Authorization", "Bearer $token")
        .header("X-Mirafen-Domain", account.domain)
        .get()
        .build()
    // Handles the handshake the same way executeStructured does, but the success body is streamed
    // to disk instead of parsed.
    val response = try {
        client.newCall(request).execute()
    } catch (e: SSLHandshakeException) {
        throw ServerCertificateException(trust.lastServerCertificate, e)
    }
    response.use {
        if (!it.isSuccessful) {
            val text = it.body?.string().orEmpty()
            val json = try {
                JSONObject(text)
            } catch (_: Exception) {
                JSONObject()
            }
            // Unlike executeStructured, only the message field is read here before falling back to
            // the status text.
            val message = json.optString("message").ifEmpty { errorMessage(it.code) }
            throw ApiException(it.code, message)
        }
        val body = it.body ?: throw ApiException(500, "The message was empty.")
        val input = body.byteStream()
        // The delete covers both a failed open of dest and a copy cut short; the input stream is
        // closed when response.use closes the response.
        try {
            FileOutputStream(dest).use { output -> input.copyTo(output) }
        } catch (e: Exception) {
            dest.delete()
            throw e
        }
    }
}

@JvmStatic
@Throws(IOException::class)
fun fetchConfig(context: Context): SipAccount? {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    // The config reply becomes the stored account state; the token argument is null and the pin
    // passed is the one already stored, so this refresh does not take a new certificate pin.
    val data = apiRequest(account, token, "config", null)
    return saveAccount(context, account.baseUrl, data, null, account.pin)
}

@JvmStatic
@Throws(IOException::class)
fun clearContacts(context: Context) {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    // Posts remove true to the same contacts action that uploadContacts uses; the reply is
    // ignored, so only thrown failures reach the caller.
    apiRequest(account, token, "contacts", JSONObject().apply { put("remove", true) })
}

@JvmStatic
@Throws(IOException::class)
fun sendPresence(account: SipAccount, token: String, state: String, message: String): JSONObject =
    apiRequest(account, token, "presence", JSONObject().apply {
        put("state", state); put("message", message)
    })

@JvmStatic
@Throws(IOException::class)
fun sendPresenceForContext(context: Context, state: String, message: String): JSONObject {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    return sendPresence(account, token, state, message)
}

/**
 * Upload the handset's address book in chunks of 500, each carrying its position and whether
 * it is the last. Returns how many contacts the server reports as stored.
 */
@JvmStatic
@Throws(IOException::class)
fun uploadContacts(context: Context, items: List<ContactItem>): Int {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")

    // An empty list still sends one empty chunk marked final. For example, 1201 contacts give
    // chunks of 500, 500 and 201, indexed 0 to 2, and only chunk 2 is marked final.
    val chunks = items.chunked(500).ifEmpty { listOf(emptyList()) }
    var stored = 0
    chunks.forEachIndexed { index, chunk ->
        val body = JSONObject().apply {
            put("chunk", index)
            put("final", index == chunks.size - 1)
            put("contacts", JSONArray().apply {
                chunk.forEach { contact ->
                    put(JSONObject().apply {
                        put("name", contact.name)
                        put("number", contact.number)
                        put("type", contact.type)
                    })
                }
            })
        }
        // Chunks are sent one after another; a missing stored field counts as 0, and a failure
        // ends the loop with earlier chunks already sent.
        stored += apiRequest(account, token, "contacts", body).optInt("stored")
    }
    return stored
}

/** Apply an action to one voicemail; returns the "new" count from the server's reply. */
@JvmStatic
@Throws(IOException::class)
fun updateVoicemail(context: Context, voicemailId: Long, action: String): Int {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    val body = JSONObject().apply {
        put("id", voicemailId); put("action", action)
    }
    // A reply without a new field gives 0.
    return apiRequest(account, token, "voicemail", body).optInt("new")
}

/** The account's call history: reply `calls[{number,name,outgoing,missed,started_at,duration}]`, times in seconds. */
@JvmStatic
@Throws(IOException::class)
fun fetchRecents(context: Context): JSONObject {
    val account = loadAccount(context) ?: throw ApiException(401, "Not signed in.")
    val token = loadToken(context) ?: throw ApiException(401, "Not signed in.")
    return apiRequest(account, token, "recents", null)
}

/** Checks that this phone is still signed in to the phone system (re-reads its config); throws when not. */
@JvmStatic
@Throws(IOException::class)
fun register(context: Context) {
    // The account returned by fetchConfig is discarded; only whether the call throws matters here.
    fetchConfig(context)
}

/**
 * Fallback texts keyed by HTTP status, used only when the reply names no error; any other code,
 * such as 500, gives the unreachable text with the number appended.
 */
private fun errorMessage(code: Int): String = when (code) {
    403 -> "This sign-in code is not valid."
    404 -> "That sign-in code has expired or has already been used."
    401 -> "This phone has been signed out. Ask your administrator for a new code."
    402 -> "Your plan does not include another handset on this extension."
    else -> "The phone system could not be reached (HTTP $code)."
}

}
