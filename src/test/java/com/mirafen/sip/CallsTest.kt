/*
 * Drives the call stack end to end under Robolectric. Each call test starts LinphoneManager with a
 * saved account, steers the remote side through FarEnd, and checks the recorded state sequence,
 * the current call, the notifications and the recents list. A recording observer on callState
 * collects every state in order, and stop() removes it and stops the shared stack after every
 * test. The history test instead redeems a code at PhoneSystemStub and checks that
 * CallHistory.sync merges the server's calls without sending repeated change signals.
 */
package com.mirafen.sip

import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.Observer
import org.robolectric.RuntimeEnvironment
import app.account.saveAccount
import app.calls.CallHistory
import app.enrollment.ApiClient
import app.enrollment.EnrollLink
import com.mirafen.ui.CallActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.FarEnd
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phonesystem.PhoneSystemStub

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val states = mutableListOf<Call.State>()
    private val recordState = Observer<Call.State> { states += it }

    /**
     * Runs every task already queued on the paused main looper; state, activity and notification
     * updates posted there are visible only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start() {
        val account = saveAccount(app, "", JSONObject().put("domain", "example.org").put("sip_user", "100")
            .put("sip_password", "pw").put("sip_host", "example.org"), null, null)
        LinphoneManager.start(app, account, "pw")
        LinphoneManager.callState.observeForever(recordState)
        // observeForever hands over the current value at once, so clearing here keeps only the
        // states that the test itself causes.
        states.clear()
    }

    @After fun stop() {
        // LinphoneManager outlives the test instance, so the observer must come off before the
        // stack stops and emits its own teardown states.
        LinphoneManager.callState.removeObserver(recordState)
        LinphoneManager.stop()
        idle()
    }

    @Test fun outgoingCallGoesThroughItsStatesAndEndsInTheRecents() {
        assertFalse(TelecomBridge.placeCall(app, "301", false)) // no stack yet
        start()
        assertTrue(TelecomBridge.placeCall(app, "301", true))
        idle()
        val call = LinphoneManager.currentCall.value!!
        // Placing a call also opens CallActivity.
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(TelecomBridge.placeCall(app, "302", false)) // one call at a time
        FarEnd.ringing(call)
        FarEnd.answer(call)
        // Passing true to placeCall asks for video, and that choice carries into the answered
        // call's parameters.
        assertTrue(call.currentParams.isVideoEnabled)
        LinphoneManager.hangUp(null)
        idle()
        // Eight states in order: three outgoing steps, the two answer steps, then the teardown
        // back to Idle.
        assertEquals(listOf(Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging, Call.State.Connected,
            Call.State.StreamsRunning, Call.State.End, Call.State.Released, Call.State.Idle), states)
        assertNull(LinphoneManager.currentCall.value)
        // single() fails if the call was logged twice or not at all.
        val rec = CallHistory.loadRecents(app).single()
        assertEquals("301", rec.number); assertTrue(rec.outgoing); assertFalse(rec.missed)
    }

    @Test fun incomingCallRingsAndAnUnansweredOneIsMissed() {
        start()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A quoted display name plus a SIP URI; the recents row later splits this into a name and
        // a user@host number.
        val call = FarEnd.call("\"Bob\" <sip:bob@elsewhere.net>")
        idle()
        assertEquals(call, LinphoneManager.currentCall.value)
        // Ringing posts a notification that carries a full-screen intent; the far end's hang-up
        // removes it again.
        assertNotNull(nm.getNotification(LinphoneManager.RING_NOTIFICATION_ID)?.fullScreenIntent)
        val second = FarEnd.call("302")
        assertEquals(Call.Status.Declined, second.callLog.status) // busy while one rings
        FarEnd.hangUp(call)
        idle()
        assertNull(nm.getNotification(LinphoneManager.RING_NOTIFICATION_ID))
        // No Connected state appears because the far end hung up before any answer, so the recents
        // row counts as missed.
        assertEquals(listOf(Call.State.IncomingReceived, Call.State.End, Call.State.Released, Call.State.Idle), states)
        val rec = CallHistory.loadRecents(app).single()
        assertEquals("bob@elsewhere.net", rec.number); assertEquals("Bob", rec.name); assertTrue(rec.missed)
    }

    @Test fun historySyncMergesTheServersCalls() {
        val server = PhoneSystemStub().start()
        try {
            val code = server.issueCode()
            ApiClient.redeemCode(app, EnrollLink(server.baseUrl, code), null)
            // startedAt is in seconds and the record keeps milliseconds, so 1_700_000_000 becomes
            // 1_700_000_000_000.
            server.addCall(server.extensionOf(code), "303", "Cy", outgoing = true, duration = 42, startedAt = 1_700_000_000)
            var changed = 0
            val count = Observer<Unit> { changed++ }
            LinphoneManager.recentsChanged.observeForever(count)
            // Resets the count after any value delivered on subscribe, leaving only the signals
            // sent by the two syncs.
            changed = 0
            runBlocking { CallHistory.sync(app) }
            runBlocking { CallHistory.sync(app) } // nothing new the second time
            LinphoneManager.recentsChanged.removeObserver(count)
            // One signal for two syncs: only the first sync brought a new call.
            assertEquals(1, changed)
            val rec = CallHistory.loadRecents(app).single()
            assertEquals(1_700_000_000_000L, rec.at); assertEquals(42, rec.seconds); assertTrue(rec.outgoing)
        } finally {
            server.stop()
        }
    }
}
