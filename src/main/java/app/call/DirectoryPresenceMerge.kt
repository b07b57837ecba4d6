/*
 * Copies fetched state, presence and note values onto the colleagues in the directory JSON cached
 * in shared preferences, matching them by extension. It returns without changes if there is no
 * fetched list, no cache, an unparsable cache or no colleagues array. The fetch runs before the
 * cache is read. The cache is rewritten, and the contacts and dialpad results reloaded, only when
 * at least one value differed.
 */
package app.call

import android.content.Context
import app.contacts.ContactListUtils
import com.mirafen.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun mergeDirectoryPresence(activity: HomeActivity) {
    val list =
        withContext(Dispatchers.IO) {
            fetchPresenceList(activity)
        } ?: return

    var changed = false
    val prefs = activity.getSharedPreferences("mirafen.directory", Context.MODE_PRIVATE)
    val saved = prefs.getString("json", null) ?: return
    val data =
        try {
            JSONObject(saved)
        } catch (e: Exception) {
            null
        } ?: return
    val colleagues = data.optJSONArray("colleagues") ?: return

    val statusMap = linkedMapOf<String, JSONObject>()
    val people = list.optJSONArray("people")
    if (people != null) {
        for (i in 0 until people.length()) {
            val person = people.optJSONObject(i)
            if (person != null) {
                val ext = person.optString("extension")
                // Empty extensions are skipped. A later person with the same extension replaces an
                // earlier one.
                if (ext.isNotEmpty()) statusMap[ext] = person
            }
        }
    }

    for (i in 0 until colleagues.length()) {
        val colleague = colleagues.optJSONObject(i) ?: continue
        val person =
            statusMap[colleague.optString("extension")]
                ?: continue
        // optString reads a missing key as an empty string, so a field absent from the fetched
        // person clears the colleague's value and counts as a change.
        for (key in listOf("state", "presence", "note")) {
            val value = person.optString(key)
            if (colleague.optString(key) != value) {
                colleague.put(key, value)
                changed = true
            }
        }
    }

    // When nothing differed, the write and the reload are both skipped.
    if (!changed) return
    prefs.edit()
        .putString("json", data.toString())
        .apply()
    activity.sipContacts = ContactListUtils.load(activity)
    activity.updateDialpadResults()
}
