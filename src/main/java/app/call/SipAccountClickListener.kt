/*
 * Handles the buttons of the SIP account screen according to action: 0 closes the screen, 1
 * toggles the advanced section, and any other value validates and saves the account. Saving writes
 * the fields to the "mirafen.account" preferences and the password to SecureStore, then reads the
 * account back. If that succeeds, it clears recents when the identity changed, reloads SipService
 * and returns to HomeActivity.
 */
package app.call

import android.content.Context
import android.content.Intent
import android.view.View
import secure.SecureStore
import app.account.loadAccount
import com.mirafen.R
import com.mirafen.sip.SipService
import com.mirafen.ui.HomeActivity
import com.mirafen.ui.SipAccountActivity

class SipAccountClickListener(val activity: SipAccountActivity, val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                activity.finish()
            }
            1 -> {
                // 0 is View.VISIBLE, so the section is shown when it is hidden and hidden when it
                // is shown.
                activity.setAdvancedShown(activity.binding.advancedSection.getVisibility() != 0)
            }
            else -> {
                val binding = activity.binding
                // "sip:100@host" gives the username "100".
                val username = SipAccountActivity.textOf(binding.userInput).removePrefix("sip:").substringBefore('@')
                val password = binding.passwordInput.text?.toString() ?: ""

                // Server field accepts "host:port"; when it is empty, the host part
                // of a SIP address such as "user@host" is used instead.
                var host = SipAccountActivity.textOf(binding.serverInput).removePrefix("sip:").removePrefix("sips:")
                if (host.isEmpty()) {
                    val split = SipAccountActivity.textOf(binding.userInput)
                    if ('@' in split) {
                        host = split.substringAfter('@', split)
                    }
                }
                // URI parameters or a path after the host are dropped, so
                // "host:5080;transport=tcp" becomes "host:5080".
                val serverHost = host.substringBefore(';').substringBefore('/')

                val error: String? = when {
                    username.isEmpty() -> activity.getString(R.string.add_account_username)
                    // An empty password is allowed when editing an existing account. Only a
                    // non-empty password is written below, so the stored one stays.
                    password.isEmpty() && activity.account == null -> activity.getString(R.string.add_account_password)
                    serverHost.isEmpty() || (serverHost.isNotEmpty() && serverHost[0].equals(':', false)) ->
                        activity.getString(R.string.add_account_server)
                    ':' in serverHost -> {
                        // Only the text after the first colon is parsed. "host:5080" passes, while
                        // "host:70000" or "a:b:c" gives the port error.
                        val port = serverHost.substringAfter(':', serverHost).toIntOrNull()
                        if (port == null || port !in 1..65535) activity.getString(R.string.add_account_port)
                        else null
                    }
                    else -> null
                }

                if (error != null) {
                    binding.errorText.text = error
                    binding.errorText.setVisibility(0)
                } else {
                    // With no button checked, the transport falls back to UDP and SRTP to none.
                    val transport = when (binding.transportGroup.getCheckedButtonId()) {
                        R.id.transport_tcp -> "tcp"
                        R.id.transport_tls -> "tls"
                        else -> "udp"
                    }
                    val srtp = when (binding.srtpGroup.getCheckedButtonId()) {
                        R.id.srtp_optional -> "optional"
                        R.id.srtp_mandatory -> "sdes"
                        else -> "none"
                    }

                    val previousAccount = activity.account
                    val displayName = SipAccountActivity.textOf(binding.displayNameInput)
                    val authUser = SipAccountActivity.textOf(binding.authUserInput)
                    val prxy = SipAccountActivity.textOf(binding.proxyInput).removePrefix("sip:")
                    val stun = SipAccountActivity.textOf(binding.stunInput).removePrefix("stun:")
                    val ice = binding.iceSwitch.isChecked()
                    val verifyTls = binding.verifyTlsSwitch.isChecked()
                    // Blank or non-numeric text gives 600 seconds; other numbers are clamped, so
                    // "30" becomes 60.
                    val expires = SipAccountActivity.textOf(binding.expiresInput).toIntOrNull()?.coerceIn(60, 86400) ?: 600
                    val hostPart = serverHost.substringBefore(':').trim()
                    val portPart = serverHost.substringAfter(':', "").trim()
                    // With no port given, TLS uses 5061 and the other transports use 5060.
                    val port = portPart.toIntOrNull() ?: if (transport == "tls") 5061 else 5060

                    val prefs = activity.getSharedPreferences("mirafen.account", Context.MODE_PRIVATE)
                    prefs.edit().run {
                        // Clearing first drops keys left from an earlier save, so fields not
                        // written here do not linger.
                        clear()
                        putBoolean("manual", true)
                        putString("display_name", displayName.trim())
                        putString("sip_user", username.trim())
                        putString("auth_user", authUser.trim())
                        putString("sip_host", hostPart)
                        putInt("sip_port", port)
                        putString("proxy", prxy.trim())
                        putString("sip_transport", transport)
                        putString("srtp", srtp)
                        putString("stun", stun.trim())
                        putBoolean("ice", ice)
                        putBoolean("verify_tls", verifyTls)
                        putInt("register_expires", expires)
                        apply()
                    }
                    if (password.isNotEmpty()) {
                        SecureStore(activity).put("sip_password", password)
                    }

                    // When loadAccount returns null for what was just written, the password error
                    // is shown and the screen stays open.
                    val saved = loadAccount(activity)
                    if (saved == null) {
                        activity.binding.errorText.text = activity.getString(R.string.add_account_password)
                        activity.binding.errorText.setVisibility(0)
                    } else {
                        // Recent calls are wiped when the username or host changed, or when there
                        // was no previous account.
                        if (previousAccount == null ||
                            previousAccount.username != saved.username ||
                            previousAccount.host != saved.host
                        ) {
                            activity.getSharedPreferences("mirafen.recents", Context.MODE_PRIVATE).edit().clear().apply()
                        }
                        SipService.reload(activity)
                        // FLAG_ACTIVITY_CLEAR_TOP goes back to an existing HomeActivity by
                        // removing the activities above it.
                        activity.startActivity(Intent(activity, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        activity.finish()
                    }
                }
            }
        }
    }
}
