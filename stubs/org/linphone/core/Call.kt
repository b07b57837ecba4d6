// Stand-in for the Linphone SDK's Call, CallParams and CallLog (org.linphone.core). It keeps a
// call's state and moves it through Call.State as the app acts (accept, decline, terminate,
// update, transfer); what the far end does is driven through FarEnd. Not the real library.
package org.linphone.core

import java.util.UUID

class CallParams(var isVideoEnabled: Boolean = false, var mediaEncryption: MediaEncryption = MediaEncryption.None) {
    fun copy() = CallParams(isVideoEnabled, mediaEncryption)
}

class CallLog internal constructor(val dir: Call.Dir) {
    val callId: String = UUID.randomUUID().toString()
    /** Seconds since the epoch. */
    val startDate: Long = System.currentTimeMillis() / 1000
    var status: Call.Status = Call.Status.Aborted
        internal set
    /** Seconds from answer to end. */
    var duration: Int = 0
        internal set
}

class Call internal constructor(
    val core: Core,
    val dir: Dir,
    val remoteAddress: Address,
    /** What this side asked for (the INVITE's or the answer's params). */
    val params: CallParams,
    /** What the far end offered or answered with; null for an outgoing call not yet answered. */
    var remoteParams: CallParams?,
) {
    enum class State {
        Idle, IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Paused, PausedByRemote, UpdatedByRemote, Updating,
        Error, End, Released,
    }

    enum class Dir { Outgoing, Incoming }

    enum class Status { Success, Aborted, Missed, Declined }

    var state: State = State.Idle
        private set

    /** What was negotiated. */
    val currentParams = CallParams(false, params.mediaEncryption)
    val callLog = CallLog(dir)
    var outputAudioDevice: AudioDevice? = null

    /** Stand-in only: the transfer target the far end was sent (REFER), and the DTMF it heard. */
    var referTo: Address? = null
        private set
    val dtmfsHeard = StringBuilder()

    private var connectedAt = 0L
    private var deferred = false

    /** Seconds since the call was answered. */
    val duration: Int
        get() = if (connectedAt == 0L) 0 else ((System.currentTimeMillis() - connectedAt) / 1000).toInt()

    fun acceptWithParams(params: CallParams?): Int {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) return -1
        val video = (params?.isVideoEnabled ?: false) && remoteParams?.isVideoEnabled == true
        this.params.isVideoEnabled = params?.isVideoEnabled ?: false
        connect(video)
        return 0
    }

    /**
     * The reason is ignored here and only the log status Declined is recorded, while the Linphone
     * SDK answers the far end with a response that matches the reason, such as busy for
     * Reason.Busy.
     */
    fun decline(reason: Reason): Int {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) return -1
        end(Status.Declined)
        return 0
    }

    fun terminate(): Int {
        if (ended()) return -1
        end(if (connectedAt != 0L) Status.Success else if (dir == Dir.Incoming) Status.Declined else Status.Aborted)
        return 0
    }

    /** A re-INVITE from this side; the far end accepts it at once. */
    fun update(params: CallParams?): Int {
        if (connectedAt == 0L || ended() || params == null) return -1
        moveTo(State.Updating)
        currentParams.isVideoEnabled = params.isVideoEnabled
        moveTo(State.StreamsRunning)
        return 0
    }

    /** Holds the far end's update (UpdatedByRemote) until acceptUpdate. */
    fun deferUpdate(): Int {
        if (state != State.UpdatedByRemote) return -1
        deferred = true
        return 0
    }

    fun acceptUpdate(params: CallParams?): Int {
        if (state != State.UpdatedByRemote) return -1
        deferred = false
        currentParams.isVideoEnabled = (params?.isVideoEnabled ?: false) && remoteParams?.isVideoEnabled == true
        moveTo(State.StreamsRunning)
        return 0
    }

    /** Blind transfer: the far end takes the REFER and hangs up once it has called the target. */
    fun transferTo(address: Address): Int {
        // Here the target is only recorded in referTo and the call's state is left as it was; the
        // SDK sends a REFER and reports the transfer's progress to the app.
        if (connectedAt == 0L || ended()) return -1
        referTo = address
        return 0
    }

    fun sendDtmf(dtmf: Char): Int {
        // The digit is only appended to dtmfsHeard, and nothing goes out on the call as it would
        // from the SDK.
        if (connectedAt == 0L || ended()) return -1
        dtmfsHeard.append(dtmf)
        return 0
    }

    internal fun ended() = state == State.End || state == State.Error || state == State.Released

    internal fun moveTo(next: State, message: String = next.name) {
        state = next
        core.callStateChanged(this, next, message)
    }

    internal fun connect(video: Boolean) {
        connectedAt = System.currentTimeMillis()
        currentParams.isVideoEnabled = video
        moveTo(State.Connected)
        moveTo(State.StreamsRunning)
    }

    /** Far end: asks to add video; unless the app defers it, it is taken without video. */
    internal fun remoteUpdate(video: Boolean) {
        remoteParams = (remoteParams ?: CallParams()).also { it.isVideoEnabled = video }
        moveTo(State.UpdatedByRemote)
        if (!deferred && state == State.UpdatedByRemote) acceptUpdate(currentParams.copy())
    }

    internal fun end(status: Status, error: Boolean = false) {
        callLog.status = status
        callLog.duration = duration
        moveTo(if (error) State.Error else State.End)
        moveTo(State.Released)
        core.released(this)
    }
}
