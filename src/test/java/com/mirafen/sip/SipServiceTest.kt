/*
 * Runs SipService the way Android would and checks what it does. Before each test, the code enrols
 * at PhoneSystemStub, starts the service and waits for the first config-sync timestamp before it
 * starts watching registration states. Tests then act through FarEnd, the service controller,
 * broadcast receivers, network callbacks and the audio mode. They read the results from the
 * foreground notification, the stored account, shared preferences and the server's presence.
 * Main-looper time moves only through idle, while background work is awaited with waitFor.
 * Teardown destroys the service before it stops the stack and the server.
 */
package com.mirafen.sip

import testsupport.waitFor
import android.app.Notification
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import androidx.lifecycle.Observer
import org.robolectric.RuntimeEnvironment
import app.account.loadAccount
import app.calls.CallHistory
import app.calls.PresenceStatus
import app.enrollment.ApiClient
import app.enrollment.EnrollLink
import com.mirafen.ui.CallActionReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.FarEnd
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import phonesystem.PhoneSystemStub
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SipServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started when the test instance is built, so every test gets its own server; stop() shuts it
     * down.
     */
    private val server = PhoneSystemStub().start()
    private lateinit var code: String
    private var service: ServiceController<SipService>? = null
    private val states = mutableListOf<RegistrationState>()
    private val recordState = Observer<RegistrationState> { states += it }

    /**
     * Advances the paused main looper by ms and runs whatever falls due; the default of 0 runs
     * only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Zero means no config sync has finished yet; tests write older values here to force a new
     * sync.
     */
    private fun synced() = app.getSharedPreferences("mirafen.configsync", 0).getLong("synced_at", 0)

    /** Enrols at the API stand-in and starts the service as Android does; waits for the first config sync. */
    @Before fun enrolAndStart() {
        code = server.issueCode("display_name" to "Ann")
        ApiClient.redeemCode(app, EnrollLink(server.baseUrl, code), null)
        // Flags 0 and start id 1; later restarts pass higher ids.
        service = Robolectric.buildService(SipService::class.java).create().startCommand(0, 1)
        waitFor { synced() != 0L }
        // Watching starts only after the first sync, so its registration steps are not counted;
        // the clear also drops the value delivered on subscribe.
        LinphoneManager.registration.observeForever(recordState)
        states.clear()
    }

    @After fun stop() {
        LinphoneManager.registration.removeObserver(recordState)
        service?.destroy()
        idle()
        LinphoneManager.stop()
        server.stop()
    }

    private fun foreground(): Notification = shadowOf(service!!.get()).lastForegroundNotification

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun foregroundNotificationFollowsRegistrationAndCallsAndDeclineEndsTheCall() {
        assertEquals("Ready for calls", text(foreground()))
        val call = FarEnd.call("\"Bob\" <sip:301@mirafen.test>")
        idle()
        assertEquals("Ready for calls", text(foreground())) // still ringing
        LinphoneManager.answer(call, false)
        idle()
        val n = foreground()
        assertEquals(Notification.CATEGORY_CALL, n.category)
        // Once the call is answered, the service swaps in a call-category foreground notification
        // under id 1001.
        assertEquals(1001, shadowOf(service!!.get()).lastForegroundNotificationId)
        // The decline action also ends an answered call, and the notification goes back to the
        // idle text.
        CallActionReceiver().onReceive(app, Intent("com.mirafen.DECLINE"))
        idle()
        assertEquals(Call.State.Released, call.state)
        assertNull(LinphoneManager.currentCall.value)
        assertEquals("301", CallHistory.loadRecents(app).first().number)
        assertEquals("Ready for calls", text(foreground()))
    }

    @Test fun registrationFailureRefetchesConfigAndA401SignsOut() {
        server.updateConfig(code, "display_name" to "Ann B")
        // A refused registration makes the service refetch its config, pick up the new display
        // name and register again, which gives the four states below.
        FarEnd.refuseRegistration()
        waitFor { loadAccount(app)?.displayName == "Ann B" && LinphoneManager.registration.value == RegistrationState.Ok }
        assertEquals(listOf(RegistrationState.Failed, RegistrationState.Cleared, RegistrationState.Progress, RegistrationState.Ok), states)

        // After a revoke, the next refusal ends in sign-out: the service stops itself and wipes
        // the account and the secure preferences.
        server.revoke(code)
        FarEnd.refuseRegistration()
        waitFor { shadowOf(service!!.get()).isStoppedBySelf }
        assertNull(loadAccount(app))
        assertTrue(app.getSharedPreferences("mirafen.secure", 0).all.isEmpty())
    }

    @Test fun configSyncRestartsOnlyWhenChangedAndNoCallIsUp() {
        // Seven hours back is 7 * 3600_000 = 25_200_000 ms; the waits below show that a restart
        // with this stamp runs a sync.
        val stale = System.currentTimeMillis() - 7 * 3600_000L
        fun startAgain() {
            app.getSharedPreferences("mirafen.configsync", 0).edit().putLong("synced_at", stale).commit()
            // Starting the command again with the stale stamp is what makes the service sync once
            // more.
            service!!.startCommand(0, 2)
        }
        startAgain() // unchanged config: no restart
        waitFor { synced() > stale }
        assertTrue(states.isEmpty())

        server.updateConfig(code, "sip_port" to 5070)
        val call = FarEnd.call("301")
        idle()
        startAgain() // changed during a call: no restart, and the next tick tries again
        // The new port is saved even while a call is up; only the restart is held back.
        waitFor { loadAccount(app)?.port == 5070 }
        // Gives background work time to finish before the main looper drains, so the stamp is not
        // read too early.
        Thread.sleep(100); idle()
        // The stamp is unchanged, so the sync does not count as done, and the ringing call is left
        // untouched.
        assertEquals(stale, synced())
        assertEquals(Call.State.IncomingReceived, call.state)

        FarEnd.hangUp(call)
        startAgain()
        waitFor { synced() > stale }
        // With no call up, the pending change now restarts registration: Cleared, then Progress,
        // then Ok.
        assertEquals(listOf(RegistrationState.Cleared, RegistrationState.Progress, RegistrationState.Ok), states)
    }

    @Test fun bootStartsTheServiceOnlyWithAStoredAccount() {
        // Empties the recorded service starts, so nextStartedService sees only the one from the
        // boot receiver.
        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(SipService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Without the stored password, no usable account exists and the boot receiver starts
        // nothing.
        app.getSharedPreferences("mirafen.secure", 0).edit().remove("sip_password").commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun settledNetworkChangeRegistersAgain() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // single() asserts that the service registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        fun link(address: String) = LinkProperties().apply { addLinkAddress(LinkAddress(address)) }
        // Two address changes in a row; registration waits until the link settles.
        callback.onLinkPropertiesChanged(network, link("198.51.100.20/24"))
        callback.onLinkPropertiesChanged(network, link("203.0.113.5/24"))
        // Nothing happens by 1000 ms, and the stack has registered again exactly once by 2500 ms
        // in all.
        idle(1000)
        assertTrue(states.isEmpty()) // not settled yet
        idle(1500)
        assertEquals(listOf(RegistrationState.Progress, RegistrationState.Ok), states)
    }

    @Test fun anotherAppsCallPublishesBusyAndHandsTheStatusBack() {
        val ext = server.extensionOf(code)
        // The saved status of this user, which must come back once the other app's call ends.
        PresenceStatus.saveStatus(app, "away", "lunch")
        val audio = app.getSystemService(AudioManager::class.java)
        idle(4000) // past the grace period after (no) call of our own
        // MODE_IN_CALL with no call of our own is read as another app's call.
        audio.mode = AudioManager.MODE_IN_CALL
        idle(1100)
        // The first element of the presence pair is the published state.
        waitFor { server.presenceOf(ext).first == "busy" }
        audio.mode = AudioManager.MODE_NORMAL
        idle(1600)
        // Switching back to normal mode restores both the state and the note on the server.
        waitFor { server.presenceOf(ext) == ("away" to "lunch") }
    }
}
