/*
 * Tests the licence flow against a LicenceServerStub started for each test. init points the
 * licence_server setting at it before any screen is built, so every request goes there. Two tests
 * drive LicenceActivity through submit and check that a refused key, or an empty 200 reply, is
 * neither stored nor closes the screen. The third seeds an account and a stored key and follows
 * HomeActivity's check through signing out, then the menu's update check. Results are read from
 * the licence preferences and from the requests the server recorded.
 */
package com.mirafen.ui

import testsupport.waitFor
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.account.saveAccount
import com.google.android.material.textfield.TextInputEditText
import com.mirafen.R
import com.mirafen.enrol.OnboardingActivity
import com.mirafen.sip.SipService
import com.sun.net.httpserver.HttpServer
import licenceserver.LicenceServerStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LicenceServerStub().start()
    private val licence = app.getSharedPreferences("mirafen.licence", 0)

    /**
     * commit, not apply, so the URL is on disk before the first activity reads it.
     */
    init {
        app.getSharedPreferences("mirafen.settings", 0).edit().putString("licence_server", server.baseUrl).commit()
    }

    @After fun stop() = server.stop()

    /** Types [key] on the licence screen, submits it and returns the screen once it shows its answer. */
    private fun submit(key: String): LicenceActivity {
        // Each call builds a fresh screen, set up to resumed.
        val screen = Robolectric.buildActivity(LicenceActivity::class.java).setup().get()
        (screen.binding.inputField as TextInputEditText).setText(key)
        screen.binding.primaryButton.performClick()
        // The answer arrives off the main thread, so the content text is polled until it is
        // non-empty.
        waitFor { (screen.binding.contentLayout as TextView).text.isNotEmpty() }
        return screen
    }

    @Test fun aKeyTypedOnTheLicenceScreenIsRefusedWithTheServersMessageAndNotStored() {
        // The spaces around the key show trimming, since the server received ABCD-1234 without
        // them.
        val screen = submit(" ABCD-1234 ")
        assertEquals(LicenceServerStub.REFUSAL, (screen.binding.contentLayout as TextView).text.toString())
        // single() also proves that exactly one request was sent.
        assertEquals("ABCD-1234", server.received.single().second!!.getString("key"))
        assertNull(licence.getString("key", null))
        assertFalse(screen.isFinishing)
    }

    @Test fun aServerAnswering200WithAnEmptyBodyDoesNotLicenseTheKey() {
        // A loopback server on a free port whose every reply is 200 with no body, as a length of
        // -1 means.
        val empty = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        empty.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        empty.start()
        try {
            // Overrides the URL set in init, for this test only.
            app.getSharedPreferences("mirafen.settings", 0).edit()
                .putString("licence_server", "http://localhost:${empty.address.port}").commit()
            val screen = submit("ABCD-1234")
            // With no body to read, the screen shows the licence_refused string, not a server
            // message.
            assertEquals(app.getString(R.string.licence_refused), (screen.binding.contentLayout as TextView).text.toString())
            assertNull(licence.getString("key", null))
        } finally {
            empty.stop(0)
        }
    }

    @Test fun homesWeeklyCheckRefusalSignsOutAndTheUpdateCheckRecordsItsTime() {
        // Builds a full plain SIP account with an empty first argument and null for the last two.
        saveAccount(app, "", JSONObject().put("domain", "example.org").put("sip_user", "100")
            .put("sip_password", "pw").put("sip_host", "example.org"), null, null)
        app.getSharedPreferences("mirafen.account", 0).edit().putBoolean("manual", true).commit()
        // With a key stored, building Home leads to the two requests awaited below.
        licence.edit().putString("key", "ABCD-1234").commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // All three must hold at once: Home finishing, the update check time written, and exactly
        // two requests recorded.
        waitFor { home.isFinishing && licence.getLong("update_checked_at", 0) > 0 && server.received.size == 2 }
        assertEquals(setOf("/api/licence/validate", "/api/licence/release"), server.received.map { it.first }.toSet())
        // The read defaults to true, so false means ok was explicitly written as false.
        assertFalse(licence.getBoolean("ok", true))
        assertEquals(SipService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Drains every started activity, because the onboarding screen need not be the last one.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(OnboardingActivity::class.java.name in started)

        // Clearing the time to 0 lets the update check run again from the menu.
        licence.edit().putLong("update_checked_at", 0).commit()
        ShadowToast.reset()
        // Selects menu item 6 on Home directly, without a menu view.
        home.onOptionsItemSelected(RoboMenuItem(6))
        waitFor { ShadowToast.shownToastCount() > 0 }
        // The manual check shows the server's refusal text as a toast and records its time again.
        assertEquals(LicenceServerStub.REFUSAL, ShadowToast.getTextOfLatestToast())
        assertTrue(licence.getLong("update_checked_at", 0) > 0)
    }
}
