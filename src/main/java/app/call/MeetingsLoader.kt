/*
 * Loads the meetings config off the main thread, stores it and refreshes the room list. It then
 * starts one polling loop that fetches each room's participant count every ten seconds and pushes
 * the results into the activity's adapter. The loop runs in the activity's lifecycleScope and ends
 * when isPolling is cleared or no rooms remain. Rooms whose fetch fails are left out of the map.
 */
package app.call

import androidx.lifecycle.lifecycleScope
import app.calls.MeetingRoom
import app.calls.MeetingSettings
import com.mirafen.R
import com.mirafen.ui.MeetingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadMeetings(activity: MeetingsActivity) {
    val apiUrl = withContext(Dispatchers.IO) { fetchMeetings(activity) }
    // A failed load shows an error only when rooms are already saved; otherwise it returns
    // silently.
    if (apiUrl == null) {
        if (MeetingSettings.getRooms(activity).isNotEmpty()) {
            activity.binding.statusText.text = activity.getString(R.string.meetings_load_error)
        }
        return
    }
    MeetingSettings.saveConfig(activity, apiUrl)
    activity.refreshRooms()
    // isPolling stops a second call from starting a second loop.
    if (!activity.isPolling) {
        activity.isPolling = true
        activity.lifecycleScope.launch {
            while (true) {
                if (!activity.isPolling) {
                    activity.isPolling = false
                    return@launch
                }
                val rooms = MeetingSettings.getRooms(activity)
                if (rooms.isEmpty()) {
                    activity.isPolling = false
                    return@launch
                }
                // Keeps the saved room order and is keyed by extension, which is how
                // RoomJoinHandler looks counts up.
                val countMap = LinkedHashMap<String, Pair<Int, Boolean>>()
                for (room in rooms) {
                    // Checked before each room's network call, so clearing isPolling stops the
                    // loop after at most one more fetch.
                    if (!activity.isPolling) {
                        activity.isPolling = false
                        return@launch
                    }
                    val stats = withContext(Dispatchers.IO) { loadRoomCount(activity, room) } ?: continue
                    countMap[room.extension] = Pair(stats.optInt("count"), stats.optBoolean("full"))
                }
                if (!activity.isPolling) {
                    activity.isPolling = false
                    return@launch
                }
                activity.roomCounts = countMap
                activity.adapter.notifyDataSetChanged()
                delay(10000L)
            }
        }
    }
}

/**
 * The meetings config, or null when it cannot be loaded. Runs [MeetingsFetchCoroutine] in place:
 * its body never suspends, so the caller's dispatcher (IO) does the network call.
 */
fun fetchMeetings(activity: MeetingsActivity): JSONObject? =
    MeetingsFetchCoroutine(activity, null).invoke(null, null) as JSONObject?

/** One room's roster reply (`count`, `full`), or null on error, through [MeetingsLoadCoroutine]. */
fun loadRoomCount(activity: MeetingsActivity, room: MeetingRoom): JSONObject? =
    MeetingsLoadCoroutine(activity, room, null).invoke(null, null) as JSONObject?
