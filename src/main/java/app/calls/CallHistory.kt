/*
 * Keeps the recent-calls list as one JSON array string in private shared preferences. loadRecents
 * reads it, and only save writes it. addRecent turns a linphone Call into a CallRecord and puts it
 * at the front. sync merges in records fetched through ApiClient and then signals LinphoneManager.
 * Both writers cap the list at 200 entries, and both store start times in milliseconds.
 */
package app.calls

import android.content.Context
import app.enrollment.ApiClient
import com.mirafen.sip.LinphoneManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.linphone.core.Call

object CallHistory {
    fun loadRecents(context: Context): List<CallRecord> {
        // A missing stored value returns an empty list straight away.
        val str = context.getSharedPreferences("mirafen.recents", Context.MODE_PRIVATE)
            .getString("json", null) ?: return emptyList()
        // Unparsable stored text is treated as no history rather than thrown.
        val arr = try { JSONArray(str) } catch (_: Exception) { return emptyList() }
        // Non-object entries are skipped and missing keys get the opt defaults (empty string,
        // false, 0). Records with an empty number are then dropped, so callers never see a blank
        // number.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                CallRecord(
                    number = o.optString("p"),
                    name = o.optString("n"),
                    outgoing = o.optBoolean("o"),
                    missed = o.optBoolean("m"),
                    at = o.optLong("t"),
                    seconds = o.optInt("s"),
                )
            }
        }.filter { it.number.isNotEmpty() }
    }

    fun addRecent(context: Context, call: Call) {
        val log = call.callLog
        // Calls with no remote address, or whose address has no username, are not recorded.
        val addr = call.remoteAddress ?: return
        val username = addr.username ?: ""
        if (username.isEmpty()) return
        // This is null when there is no default account or identity, which turns off the domain
        // suffix rule below.
        val domain = call.core.defaultAccount
            ?.params?.identityAddress?.domain
        // Append the remote domain to non-numeric usernames from a domain other than the account's.
        val remoteNumber = if (domain != null
            && addr.domain != null
            && addr.domain != domain
            && username.any { !it.isDigit() && it != '+' && it != '*' && it != '#' }
        ) "$username@${addr.domain}" else username
        val isOutgoing = call.dir == Call.Dir.Outgoing
        // Only incoming calls can count as missed, and any log status other than Success makes
        // them missed.
        val isMissed = !isOutgoing && log.status != Call.Status.Success
        val displayName = addr.displayName?.takeIf { it.isNotBlank() } ?: ""
        // log.startDate is scaled by 1000 to milliseconds, the same unit sync produces from
        // started_at. Duration stays in seconds.
        val record = CallRecord(
            number = remoteNumber,
            name = displayName,
            outgoing = isOutgoing,
            missed = isMissed,
            at = log.startDate * 1000,
            seconds = log.duration,
        )
        // The new record is prepended without re-sorting, and the list is then cut to 200 by
        // dropping entries from the tail.
        val all = (listOf(record) + loadRecents(context)).take(200)
        save(context, all)
    }

    /** Keeps only the digits of the input. */
    fun normalizeNumber(input: String): String =
        input.filter { it.isDigit() }.trim()

    /**
     * Merges the account's call history from the phone system into the stored recents (newest first,
     * at most 200) and tells Home when it changed. A failed fetch leaves the recents as they are.
     */
    suspend fun sync(context: Context) {
        // Any exception from the fetch, or a response with no calls array, returns early with
        // nothing saved or announced.
        val calls = withContext(Dispatchers.IO) { runCatching { ApiClient.fetchRecents(context) }.getOrNull() }
            ?.optJSONArray("calls") ?: return
        val local = loadRecents(context)
        // Server entries use long key names, and started_at is scaled by 1000 to match the stored
        // millisecond values.
        val fetched = (0 until calls.length()).mapNotNull { i ->
            calls.optJSONObject(i)?.let { o ->
                CallRecord(
                    number = o.optString("number"),
                    name = o.optString("name"),
                    outgoing = o.optBoolean("outgoing"),
                    missed = o.optBoolean("missed"),
                    at = o.optLong("started_at") * 1000,
                    seconds = o.optInt("duration"),
                )
            }
        }.filter { it.number.isNotEmpty() }
        // Local records come first, so when a fetched record has the same number and start time,
        // the local copy is kept. For example, two rows for 1001 at 5000 collapse to one.
        val merged = (local + fetched).distinctBy { it.number to it.at }.sortedByDescending { it.at }.take(200)
        // Data class equality compares every field in order, so nothing is written or announced
        // unless the merge added, reordered or trimmed records.
        if (merged == local) return
        save(context, merged)
        LinphoneManager.notifyRecentsChanged()
    }

    /**
     * Writes the whole list under the single-letter keys that loadRecents reads back. apply()
     * commits the edit asynchronously.
     */
    private fun save(context: Context, records: List<CallRecord>) {
        val arr = JSONArray()
        records.forEach { r ->
            arr.put(JSONObject().apply {
                put("p", r.number); put("n", r.name)
                put("o", r.outgoing); put("m", r.missed)
                put("t", r.at); put("s", r.seconds)
            })
        }
        context.getSharedPreferences("mirafen.recents", Context.MODE_PRIVATE)
            .edit().putString("json", arr.toString()).apply()
    }
}
