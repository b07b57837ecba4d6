/*
 * Works through VoicemailActivity's fields: it replaces messages, the adapter's items and the
 * error text. It also writes the voicemail preferences that UpdateVoicemailCoroutine writes too.
 * Only the request runs on IO; everything after withContext runs on the caller's dispatcher and
 * touches views, so the caller has to start it from the main thread.
 */
package app.call

import android.content.Context
import android.view.View
import app.calls.VoiceMessage
import app.enrollment.ApiClient
import com.mirafen.R
import com.mirafen.ui.VoicemailActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Loads the voicemail list from the server (on IO) and shows it; an empty list or a failed load
 * shows its text instead. The reply also carries the unread count for Home's badge.
 */
class FetchVoicemailsCoroutine(
    val activity: VoicemailActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val data = withContext(Dispatchers.IO) {
            // runCatching turns any thrown error into null, so a network or parse failure takes
            // the error path below.
            runCatching { ApiClient.fetchVoicemails(activity) }.getOrNull()
        }
        if (data == null) {
            activity.showError(activity.getString(R.string.voicemail_load_error))
            return
        }
        activity.getSharedPreferences("mirafen.voicemail", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", data.optBoolean("enabled", true))
            .putInt("unread", maxOf(0, data.optInt("new")))
            .apply()
        // A reply with no messages array is treated as an empty list.
        val array = data.optJSONArray("messages") ?: JSONArray()
        val list = (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            // id is read with getLong; every other field uses an opt getter, which falls back to
            // false, an empty string or 0.
            VoiceMessage(
                id = item.getLong("id"),
                isNew = item.optBoolean("new"),
                urgent = item.optBoolean("urgent"),
                from = item.optString("from"),
                fromName = item.optString("from_name"),
                receivedAt = item.optLong("received_at"),
                duration = item.optInt("duration"),
            )
        }
        activity.messages = list
        activity.adapter.items = list
        // The whole list is replaced, hence a full notifyDataSetChanged rather than per-item
        // updates.
        activity.adapter.notifyDataSetChanged()
        if (list.isEmpty()) {
            activity.showError(activity.getString(R.string.amori_aylakpui_glosementeria_amori_eotopomali_xa))
        } else {
            activity.binding.errorText.visibility = View.GONE
        }
    }
}
