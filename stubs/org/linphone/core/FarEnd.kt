// Stand-in only, not part of the Linphone SDK: the far end of the org.linphone.core stand-in. Tests
// and the README example call these to act as the remote party, the registrar and the voicemail
// server towards the core the app started. Nothing in the app calls them.
package org.linphone.core

object FarEnd {
    private fun core(): Core = Factory.started ?: error("no started Core")

    /** Rings the app from [from] (a SIP URI or a username on the account's domain). */
    fun call(from: String, video: Boolean = false): Call {
        val core = core()
        val address = core.interpretUrl(from, false) ?: error("bad address $from")
        return core.incoming(address, video)
    }

    /** The callee of an outgoing call rings. */
    fun ringing(call: Call) {
        if (call.state == Call.State.OutgoingInit || call.state == Call.State.OutgoingProgress) call.moveTo(Call.State.OutgoingRinging)
    }

    /** The callee answers an outgoing call, with video if [video] and the call asked for it. */
    fun answer(call: Call, video: Boolean = call.params.isVideoEnabled) {
        if (call.dir != Call.Dir.Outgoing || call.remoteParams != null || call.ended()) return
        call.remoteParams = CallParams(video, call.params.mediaEncryption)
        call.connect(video && call.params.isVideoEnabled)
    }

    /** The far end hangs up (or, before an incoming call is answered, gives up: a missed call). */
    fun hangUp(call: Call) {
        if (call.ended()) return
        val answered = call.state != Call.State.IncomingReceived && call.state != Call.State.IncomingEarlyMedia &&
            !(call.dir == Call.Dir.Outgoing && call.remoteParams == null)
        call.end(if (answered) Call.Status.Success else if (call.dir == Call.Dir.Incoming) Call.Status.Missed else Call.Status.Aborted)
    }

    /** The far end re-INVITEs an answered call asking to add video. */
    fun requestVideo(call: Call) {
        if (!call.ended() && call.state != Call.State.IncomingReceived) call.remoteUpdate(true)
    }

    /** The registrar answers the accounts' registrations with 401: they go to Failed. */
    fun refuseRegistration() {
        core().accountList.filter { it.params.isRegisterEnabled }.forEach { it.moveTo(RegistrationState.Failed, "Unauthorized") }
    }

    /** The voicemail server reports [count] new messages. */
    fun messagesWaiting(count: Int) {
        val core = core()
        core.listeners.toList().forEach { it.onMessageWaitingIndicationChanged(core, core.defaultAccount, count) }
    }
}
