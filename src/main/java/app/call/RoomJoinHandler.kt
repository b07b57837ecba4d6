/*
 * Handles a request to join a meeting room. It refuses when a call is already active or the room
 * looks full. Otherwise it opens MeetingActivity for the room's extension and places the call
 * through TelecomBridge, with video only when it is both asked for and allowed.
 */
package app.call

import android.content.Intent
import android.widget.Toast
import app.calls.MeetingRoom
import app.calls.MeetingSettings
import com.mirafen.R
import com.mirafen.sip.LinphoneManager
import com.mirafen.sip.TelecomBridge
import com.mirafen.ui.MeetingActivity
import com.mirafen.ui.MeetingsActivity
import kotlin.jvm.functions.Function2

class RoomJoinHandler(val activity: MeetingsActivity) : Function2<MeetingRoom, Boolean, Unit> {

    override fun invoke(room: MeetingRoom, video: Boolean) {
        val manager = LinphoneManager
        val existing = manager.currentCall.value
        if (existing != null) {
            Toast.makeText(activity, R.string.call_error, Toast.LENGTH_SHORT).show()
            return
        }
        val max = MeetingSettings.getMaxParticipants(activity)
        // A room missing from roomCounts counts as empty. With a maximum of 10, a cached count of
        // 10 blocks the join.
        if ((activity.roomCounts[room.extension]?.first ?: 0) >= max) {
            Toast.makeText(activity, activity.getString(R.string.meeting_room_full, max), Toast.LENGTH_LONG).show()
            return
        }
        // Video needs the request, the room and the global setting all to be true.
        val withVideo = video && room.video && MeetingSettings.isVideoEnabled(activity)
        val tier = MeetingSettings.getSelectedTier(activity)
        if (withVideo) {
            // The tier's size, frame rate and bitrate are set before placeCall runs.
            manager.applyVideoQuality(tier.width, tier.height, tier.framerate, tier.maxBitrateKbps)
        }
        Toast.makeText(activity, activity.getString(R.string.meeting_joining, room.displayName), Toast.LENGTH_SHORT).show()
        activity.startActivity(
            Intent(activity, MeetingActivity::class.java)
                .putExtra("com.mirafen.MEETING_ROOM", room.extension)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        val accepted = TelecomBridge.placeCall(activity, room.extension, withVideo)
        if (!accepted) {
            Toast.makeText(activity, R.string.call_error, Toast.LENGTH_LONG).show()
        }
    }
}
