/*
 * Drives SipAccountActivity's form through real view clicks and checks what it writes: the account
 * through loadAccount, the password in SecureStore, and the recents preferences. save fills user,
 * password and server, clicks save and returns the error text, so one helper covers both a
 * successful save and each validation message. Each open builds a fresh form, so the edit test
 * reads stored values back as a new screen would see them. A successful save shows as a started
 * SipService, a HomeActivity intent with FLAG_ACTIVITY_CLEAR_TOP, and the form finishing.
 */
package com.mirafen.ui

import android.content.Context
import android.content.Intent
import android.view.View
import org.robolectric.RuntimeEnvironment
import app.account.loadAccount
import com.mirafen.R
import com.mirafen.sip.SipService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import secure.SecureStore

@RunWith(RobolectricTestRunner::class)
class SipAccountActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh form each time, set up to resumed.
     */
    private fun open(): SipAccountActivity =
        Robolectric.buildActivity(SipAccountActivity::class.java, Intent(app, SipAccountActivity::class.java)).setup().get()

    /**
     * The server field defaults to empty, and the helper returns whatever errorText holds after
     * the click.
     */
    private fun SipAccountActivity.save(user: String, password: String, server: String = ""): String {
        binding.userInput.setText(user)
        binding.passwordInput.setText(password)
        binding.serverInput.setText(server)
        binding.saveButton.performClick()
        return binding.errorText.text.toString()
    }

    private fun recents() = app.getSharedPreferences("mirafen.recents", Context.MODE_PRIVATE)

    @Test
    fun newAccountIsStoredAndStartsServiceAndHome() {
        val form = open()
        form.binding.displayNameInput.setText("Alice")
        // A sip: URI in the user field is split into alice and pbx.example.com, with port 5060,
        // udp and plain SIP as the defaults when no server is typed.
        form.save("sip:alice@pbx.example.com", "s3cret")

        val account = loadAccount(app)!!
        assertEquals(listOf("Alice", "alice", "pbx.example.com", 5060, "udp", true),
            listOf(account.displayName, account.username, account.host, account.port, account.transport, account.isPlainSip))
        assertEquals("s3cret", SecureStore(app).read("sip_password"))
        assertEquals(SipService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // CLEAR_TOP is tested with a bitmask, so other flags may also be set.
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(form.isFinishing)
    }

    @Test
    fun eachValidationErrorShowsItsMessage() {
        val form = open()
        // Each case breaks one field only: empty user, empty password, empty server, then port
        // 70000, which is above the 65535 port maximum.
        assertEquals(form.getString(R.string.add_account_username), form.save("", "pw", "pbx"))
        assertEquals(form.getString(R.string.add_account_password), form.save("alice", "", "pbx"))
        assertEquals(form.getString(R.string.add_account_server), form.save("alice", "pw", ""))
        assertEquals(form.getString(R.string.add_account_port), form.save("alice", "pw", "pbx:70000"))
        assertEquals(View.VISIBLE, form.binding.errorText.visibility)
        // None of the failed saves wrote an account.
        assertNull(loadAccount(app))
        assertFalse(form.isFinishing)
    }

    @Test
    fun editShowsStoredValuesKeepsPasswordAndClearsRecentsOnlyForNewUserOrHost() {
        open().apply {
            binding.displayNameInput.setText("Alice")
            // TLS with verification off and ICE on, set before binding.button is clicked and the
            // advanced fields are filled.
            binding.transportGroup.check(R.id.transport_tls)
            binding.verifyTlsSwitch.isChecked = false
            binding.iceSwitch.isChecked = true
            binding.button.performClick()
            binding.authUserInput.setText("auth1")
            binding.proxyInput.setText("sip:proxy.example.com")
            binding.stunInput.setText("stun:stun.example.com")
            binding.srtpGroup.check(R.id.srtp_mandatory)
            binding.expiresInput.setText("120")
            // The port 5070 is given in the server field.
            save("alice", "pw", "pbx.example.com:5070")
        }
        // A recents entry that shows which later saves clear it.
        recents().edit().putString("x", "y").commit()

        val form = open()
        with(form.binding) {
            // On reopening the password field is empty, and the proxy and STUN values come back
            // without their sip: and stun: prefixes.
            assertEquals(listOf("Alice", "alice", "", "pbx.example.com:5070", "auth1", "proxy.example.com", "stun.example.com", "120"),
                listOf(displayNameInput, userInput, passwordInput, serverInput, authUserInput, proxyInput, stunInput, expiresInput).map { it.text.toString() })
            assertEquals(listOf(R.id.transport_tls, R.id.srtp_mandatory), listOf(transportGroup.checkedButtonId, srtpGroup.checkedButtonId))
            // Verification stays off as saved, and the switch is enabled because TLS is the chosen
            // transport.
            assertEquals(listOf(true, false, true), listOf(iceSwitch.isChecked, verifyTlsSwitch.isChecked, verifyTlsSwitch.isEnabled))
            // Reopening with stored advanced values shows the advanced section open.
            assertEquals(View.VISIBLE, advancedSection.visibility)
            // While editing, the password layout shows the login_helper text.
            assertEquals(form.getString(R.string.login_helper), passwordLayout.helperText)
        }
        // An empty password on edit keeps the stored one; only the port changed, so the recents
        // entry survives.
        form.save("alice", "", "pbx.example.com:5071")
        assertEquals(5071, loadAccount(app)!!.port)
        assertEquals("pw", SecureStore(app).read("sip_password"))
        assertTrue(recents().contains("x"))

        // A new username does clear recents.
        open().save("bob", "", "pbx.example.com")
        assertEquals("bob", loadAccount(app)!!.username)
        assertFalse(recents().contains("x"))
    }

    @Test
    fun tlsVerificationSwitchIsEnabledOnlyWhileTlsIsChosen() {
        // UDP is the default transport, so verification starts out disabled.
        val b = open().binding
        assertFalse(b.verifyTlsSwitch.isEnabled)
        b.transportGroup.check(R.id.transport_tls)
        assertTrue(b.verifyTlsSwitch.isEnabled)
        b.transportGroup.check(R.id.transport_tcp)
        assertFalse(b.verifyTlsSwitch.isEnabled)
    }
}
