package app.contacts

import android.content.Context
import app.account.loadAccount
import app.account.loadToken
import app.calls.CallEntry
import app.calls.CallHistory
import app.enrollment.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The company directory as the home list shows it: cached in "mirafen.directory" ("json", the
 * server's reply with its "colleagues"), fetched from the phone system, and filtered by a query.
 */
object ContactListUtils {

    /** The cached directory; missing or unparseable data gives an empty list. */
    fun load(context: Context): List<CallEntry> {
        val saved = context.getSharedPreferences("mirafen.directory", Context.MODE_PRIVATE)
            .getString("json", null) ?: return emptyList()
        val colleagues = try {
            JSONObject(saved).optJSONArray("colleagues")
        } catch (e: Exception) {
            null
        } ?: return emptyList()
        return (0 until colleagues.length()).mapNotNull { i ->
            colleagues.optJSONObject(i)?.let { c ->
                val extension = c.optString("extension")
                val presence = c.optString("presence")
                CallEntry(
                    c.optString("name").ifEmpty { extension }, extension, extension,
                    presence == "online", c.optString("note"), c.optString("state"), presence,
                )
            }
        }.filter { it.number.isNotEmpty() }
    }

    /** Fetches the directory and caches it; on any failure the cached list is returned. */
    suspend fun fetch(context: Context): List<CallEntry> {
        withContext(Dispatchers.IO) {
            try {
                val account = loadAccount(context) ?: return@withContext
                val token = loadToken(context) ?: return@withContext
                val reply = ApiClient.apiRequest(account, token, "directory", null)
                context.getSharedPreferences("mirafen.directory", Context.MODE_PRIVATE).edit()
                    .putString("json", reply.toString()).apply()
            } catch (e: Exception) {
            }
        }
        return load(context)
    }

    /**
     * A blank query keeps the list. Otherwise an entry matches when its name contains the query
     * (ignoring case) or its number's digits contain the query's digits.
     */
    fun filter(entries: List<CallEntry>, query: String): List<CallEntry> {
        if (query.isBlank()) return entries
        val text = query.trim()
        val digits = CallHistory.normalizeNumber(text)
        return entries.filter {
            it.name.contains(text, ignoreCase = true) ||
                (digits.isNotEmpty() && CallHistory.normalizeNumber(it.number).contains(digits))
        }
    }
}
