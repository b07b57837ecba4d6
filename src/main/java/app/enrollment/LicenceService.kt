package app.enrollment

import android.content.Context
import com.mirafen.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Calls to the licence server: `POST <server>/api/licence/validate {key, app_version}` and
 * `POST <server>/api/licence/release {key}` (the latest release: {version, notes}). Only a 2xx reply
 * whose JSON says "ok": true is an answer; a refusal (a 4xx status, or any other 2xx reply) is a
 * [LicenceException] with the server's "error" text; anything else that fails is an IOException.
 */
object LicenceService {
    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** The server's address: prefs "mirafen.settings"/"licence_server", else R.string.licence_server_url. */
    fun serverUrl(context: Context): String =
        context.getSharedPreferences("mirafen.settings", Context.MODE_PRIVATE).getString("licence_server", null)
            ?: context.getString(R.string.licence_server_url)

    /** Checks [key] at the licence server and returns its answer. Blocking. */
    @JvmStatic
    @Throws(IOException::class, LicenceException::class)
    fun validate(context: Context, key: String): JSONObject =
        post(context, "validate", JSONObject().put("key", key).put("app_version", "1.0.21"))

    /** The latest release the licence server offers to [key]. Blocking. */
    @Throws(IOException::class, LicenceException::class)
    fun latestRelease(context: Context, key: String): Release {
        val reply = post(context, "release", JSONObject().put("key", key))
        return Release(reply.optString("version"), reply.optString("notes"))
    }

    private fun post(context: Context, action: String, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url("${serverUrl(context).trimEnd('/')}/api/licence/$action")
            .post(body.toString().toRequestBody(jsonType))
            .build()
        client.newCall(request).execute().use { response ->
            val reply = try { JSONObject(response.body?.string().orEmpty()) } catch (_: Exception) { JSONObject() }
            if (response.code in 400..499 || (response.isSuccessful && !reply.optBoolean("ok", false))) {
                throw LicenceException(reply.optString("error").ifEmpty { context.getString(R.string.licence_refused) })
            }
            if (!response.isSuccessful) throw IOException("Licence server error ${response.code}")
            return reply
        }
    }
}
