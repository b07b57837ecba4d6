package phonebook

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat
import app.account.loadAccount
import app.calls.CallEntry
import app.calls.ContactItem
import app.enrollment.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The phone book and its sharing with the phone system. "mirafen.phonecontacts" holds "enabled"
 * (the user opted in), "json" (the list last shared), "digest" (its hash) and "synced_at" (ms).
 */
object ContactsPermission {

    private const val PREFS = "mirafen.phonecontacts"

    fun isGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** Every phone number in the contacts provider, labelled with its type; empty without permission. */
    fun loadPhoneBook(context: Context): List<CallEntry> {
        if (!isGranted(context)) return emptyList()
        val projection = arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL)
        val cursor = context.contentResolver.query(Phone.CONTENT_URI, projection, null, null, Phone.DISPLAY_NAME)
            ?: return emptyList()
        val entries = mutableListOf<CallEntry>()
        cursor.use {
            while (it.moveToNext()) {
                val number = it.getString(1).orEmpty().trim()
                if (number.isEmpty()) continue
                val type = Phone.getTypeLabel(context.resources, it.getInt(2), it.getString(3)).toString()
                entries += CallEntry(it.getString(0).orEmpty().ifEmpty { number }, number, number, false, type, "", "")
            }
        }
        return entries
    }

    /**
     * Turns sharing on and shares the phone book: an enrolled account uploads it (an automatic run
     * skips an unchanged list), a plain SIP account only keeps it on the phone. The list, its digest
     * and the time are stored only once the upload went through.
     */
    suspend fun share(context: Context, auto: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putBoolean("enabled", true).apply()
        val items = withContext(Dispatchers.IO) {
            loadPhoneBook(context).map { ContactItem(it.name, it.number, it.label) }
        }
        val json = JSONArray(items.map { JSONObject().put("name", it.name).put("number", it.number).put("type", it.type) }).toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(json.toByteArray())
            .joinToString("") { "%02x".format(it) }
        if (auto && digest == prefs.getString("digest", null)) return
        if (loadAccount(context)?.isPlainSip != true) {
            val stored = withContext(Dispatchers.IO) {
                try {
                    ApiClient.uploadContacts(context, items)
                } catch (e: Exception) {
                    null
                }
            }
            if (stored == null) return
        }
        prefs.edit().putString("json", json).putString("digest", digest)
            .putLong("synced_at", System.currentTimeMillis()).apply()
    }

    /** Asks the phone system to forget the shared contacts; a failure is left silent. */
    suspend fun unshare(context: Context, auto: Boolean) {
        withContext(Dispatchers.IO) {
            try {
                ApiClient.clearContacts(context)
            } catch (e: Exception) {
            }
        }
    }

    /** The contacts last shared. */
    fun sharedContacts(context: Context): List<ContactItem> {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("json", null)
            ?: return emptyList()
        val array = try {
            JSONArray(saved)
        } catch (e: Exception) {
            return emptyList()
        }
        return (0 until array.length()).mapNotNull { i ->
            array.optJSONObject(i)?.let { ContactItem(it.optString("name"), it.optString("number"), it.optString("type")) }
        }
    }
}
