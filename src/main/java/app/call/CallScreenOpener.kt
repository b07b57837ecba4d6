/*
 * A function object whose behaviour is chosen by kind. For kind 0 it reacts to call updates by
 * opening CallActivity once per new outgoing call, using CallActivity.lastCallerName as shared
 * state to recognise a call it already handled; kind 0 always returns null. Any other kind returns
 * the count pair stored for a room id in the MeetingsActivity that serves as its context.
 */
package app.call

import android.content.Context
import android.content.Intent
import app.calls.MeetingSettings
import com.mirafen.ui.CallActivity
import com.mirafen.ui.MeetingsActivity
import org.linphone.core.Call

class CallScreenOpener(val context: Context, val kind: Int) : (Any?) -> Pair<Int, Boolean>? {

    override fun invoke(raw: Any?): Pair<Int, Boolean>? {
        // Kind 0 takes a Call; any other kind expects a String room id and a MeetingsActivity
        // context.
        when (kind) {
            0 -> {
                val call = raw as Call?
                if (call == null) {
                    // Clearing the name lets the next outgoing call open CallActivity again.
                    CallActivity.lastCallerName = null
                } else if (call.dir == Call.Dir.Outgoing) {
                    // A call with no remote address gives an empty number, which is still checked
                    // against hasRoom.
                    val number = call.remoteAddress?.username ?: ""
                    // Numbers for which hasRoom is true never open CallActivity.
                    if (!MeetingSettings.hasRoom(context, number)) {
                        // Uses the call-log id if non-empty, else the remote URI; with neither,
                        // nothing opens.
                        val callerName = call.callLog?.callId?.takeIf { it.length > 0 }
                            ?: call.remoteAddress?.asStringUriOnly()
                            ?: return null
                        // Repeated updates for the same call start CallActivity only once.
                        if (callerName != CallActivity.lastCallerName) {
                            CallActivity.lastCallerName = callerName
                            // FLAG_ACTIVITY_NEW_TASK is needed because the context is not required
                            // to be an activity.
                            context.startActivity(Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                }
                return null
            }
            else -> {
                val roomId = raw as String
                return (context as MeetingsActivity).roomCounts[roomId]
            }
        }
    }
}
