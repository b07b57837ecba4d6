/*
 * Builds an editing form for a plain SIP account. It inflates the layout, fails at once if any
 * required child view is absent, wraps the views in a SipAccountBinding, and fills the fields from
 * the loaded account or from defaults. An account that is not plain SIP is dropped, so `account`
 * is either that plain SIP account or null. The toolbar navigation, `binding.button` and the save
 * button each get a SipAccountClickListener told apart by its int argument (0, 1, 2), and
 * transport changes go to a TlsToggleListener. setAdvancedShown and the trimmed-text helper textOf
 * are the two members other code can call.
 */
package com.mirafen.ui

import app.account.loadAccount
import androidx.viewbinding.ViewBindings
import app.calls.SipAccount
import ui.binding.SipAccountBinding
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.call.SipAccountClickListener
import app.call.TlsToggleListener
import com.mirafen.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import androidx.appcompat.app.AppCompatActivity

class SipAccountActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any listener is attached, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: SipAccountBinding

    /**
     * Null both when nothing was loaded and when the loaded account is not plain SIP.
     */
    var account: SipAccount? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent and attachToRoot false; the root must be a LinearLayout or the
        // cast in the binding constructor fails.
        val rootView = layoutInflater.inflate(2131427363, null, false)

        // Same failure as generated view binding code when a required child view is absent
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

        // Because missing returns Nothing, each elvis gives a non-null view of the cast type.
        val advancedSection = ViewBindings.findChildViewById<View>(rootView, R.id.advanced) as LinearLayout? ?: missing(R.id.advanced)
        val advancedToggle = ViewBindings.findChildViewById<View>(rootView, R.id.advanced_toggle) as MaterialButton? ?: missing(R.id.advanced_toggle)
        val authUserInput = ViewBindings.findChildViewById<View>(rootView, R.id.auth_user) as TextInputEditText? ?: missing(R.id.auth_user)
        val displayNameInput = ViewBindings.findChildViewById<View>(rootView, R.id.display_name) as TextInputEditText? ?: missing(R.id.display_name)
        val serverInput = ViewBindings.findChildViewById<View>(rootView, R.id.domain) as TextInputEditText? ?: missing(R.id.domain)
        val errorText = ViewBindings.findChildViewById<View>(rootView, R.id.error) as TextView? ?: missing(R.id.error)
        val expiresInput = ViewBindings.findChildViewById<View>(rootView, R.id.expires) as TextInputEditText? ?: missing(R.id.expires)
        val iceSwitch = ViewBindings.findChildViewById<View>(rootView, R.id.ice) as MaterialSwitch? ?: missing(R.id.ice)
        val passwordInput = ViewBindings.findChildViewById<View>(rootView, R.id.password) as TextInputEditText? ?: missing(R.id.password)
        val passwordLayout = ViewBindings.findChildViewById<View>(rootView, R.id.password_layout) as TextInputLayout? ?: missing(R.id.password_layout)
        val proxyInput = ViewBindings.findChildViewById<View>(rootView, R.id.proxy) as TextInputEditText? ?: missing(R.id.proxy)
        // These six buttons are only checked for presence and are not passed to the binding, but
        // their ids are what transportGroup.check and srtpGroup.check select below, so they must
        // exist.
        if ((ViewBindings.findChildViewById<View>(rootView, R.id.srtp_disabled) as Button?) == null) missing(R.id.srtp_disabled)
        if ((ViewBindings.findChildViewById<View>(rootView, R.id.srtp_optional) as Button?) == null) missing(R.id.srtp_optional)
        if ((ViewBindings.findChildViewById<View>(rootView, R.id.srtp_mandatory) as Button?) == null) missing(R.id.srtp_mandatory)
        val saveButton = ViewBindings.findChildViewById<View>(rootView, R.id.save) as MaterialButton? ?: missing(R.id.save)
        val srtpGroup = ViewBindings.findChildViewById<View>(rootView, R.id.srtp) as MaterialButtonToggleGroup? ?: missing(R.id.srtp)
        val stunInput = ViewBindings.findChildViewById<View>(rootView, R.id.stun) as TextInputEditText? ?: missing(R.id.stun)
        if ((ViewBindings.findChildViewById<View>(rootView, R.id.transport_tcp) as Button?) == null) missing(R.id.transport_tcp)
        if ((ViewBindings.findChildViewById<View>(rootView, R.id.transport_tls) as Button?) == null) missing(R.id.transport_tls)
        if ((ViewBindings.findChildViewById<View>(rootView, R.id.transport_udp) as Button?) == null) missing(R.id.transport_udp)
        val toolbar = ViewBindings.findChildViewById<View>(rootView, R.id.toolbar) as MaterialToolbar? ?: missing(R.id.toolbar)
        val transportGroup = ViewBindings.findChildViewById<View>(rootView, R.id.transport) as MaterialButtonToggleGroup? ?: missing(R.id.transport)
        val userInput = ViewBindings.findChildViewById<View>(rootView, R.id.user) as TextInputEditText? ?: missing(R.id.user)
        val verifyTlsSwitch = ViewBindings.findChildViewById<View>(rootView, R.id.verify_tls) as MaterialSwitch? ?: missing(R.id.verify_tls)

        binding = SipAccountBinding(
            rootView as LinearLayout, advancedSection, advancedToggle, authUserInput,
            displayNameInput, serverInput, errorText, expiresInput, iceSwitch, passwordInput,
            passwordLayout, proxyInput, saveButton, srtpGroup, stunInput,
            toolbar, transportGroup, userInput, verifyTlsSwitch
        )
        // The binding is complete before the layout is shown, so nothing reads it half-built.
        setContentView(rootView)

        binding.toolbar.setNavigationOnClickListener(SipAccountClickListener(this, 0))

        val loadedAccount = loadAccount(this)
        // A loaded account that is not a plain SIP account is treated like no account, so the form
        // opens with defaults.
        val accountNonNullOrNull = loadedAccount?.takeIf { account -> account.isPlainSip }
        account = accountNonNullOrNull

        // Example: "tcp" checks the TCP button and "tls" the TLS button; "udp", any other string
        // or no account all check UDP.
        val transportId = when (accountNonNullOrNull?.transport) {
            "tcp" -> R.id.transport_tcp
            "tls" -> R.id.transport_tls
            else -> R.id.transport_udp
        }
        binding.transportGroup.check(transportId)

        // Example: "sdes" maps to mandatory, "optional" to optional, and "none", other values or
        // no account to disabled.
        val srtpId = when (accountNonNullOrNull?.mediaEncryption) {
            "sdes" -> R.id.srtp_mandatory
            "optional" -> R.id.srtp_optional
            else -> R.id.srtp_disabled
        }
        binding.srtpGroup.check(srtpId)

        val verify = accountNonNullOrNull?.verifyTls ?: true
        binding.verifyTlsSwitch.isChecked = verify
        binding.verifyTlsSwitch.isEnabled = accountNonNullOrNull?.transport == "tls"

        // Registration expiry falls back to 600 when there is no account, and the field always
        // holds the number as text.
        val timeout = accountNonNullOrNull?.registerExpires ?: 600
        binding.expiresInput.setText(timeout.toString())

        if (accountNonNullOrNull != null) {
            val displayName = accountNonNullOrNull.displayName
            binding.userInput.setText(accountNonNullOrNull.username)

            val username = accountNonNullOrNull.username
            // The display name field is left blank when it matches the username.
            binding.displayNameInput.setText(if (username == displayName) "" else displayName)

            // Example: a TLS account on 5061 shows only the host, a TLS account on 5060 shows
            // "host:5060", and a UDP account on 5060 shows the host.
            val defaultPort = if (accountNonNullOrNull.transport == "tls") 5061 else 5060
            val serverText = if (accountNonNullOrNull.port != defaultPort) {
                "${accountNonNullOrNull.host}:${accountNonNullOrNull.port}"
            } else {
                accountNonNullOrNull.host
            }
            binding.serverInput.setText(serverText)

            binding.authUserInput.setText(accountNonNullOrNull.authUser)
            binding.proxyInput.setText(accountNonNullOrNull.proxy)
            binding.stunInput.setText(accountNonNullOrNull.stun)

            binding.iceSwitch.isChecked = accountNonNullOrNull.ice

            // The password helper text is set only when an existing account is being edited.
            binding.passwordLayout.setHelperText(getString(R.string.login_helper))

            // Opens the advanced section when any of these settings differs from its default (empty
            // text, "none", 600), so non-default values are not hidden.
            if (accountNonNullOrNull.authUser.length > 0 || 
                accountNonNullOrNull.proxy.length > 0 || 
                accountNonNullOrNull.stun.length > 0 || 
                accountNonNullOrNull.mediaEncryption != "none" || 
                accountNonNullOrNull.registerExpires != 600) {
                setAdvancedShown(true)
            }
        }

        binding.button.setOnClickListener(SipAccountClickListener(this, 1))
        binding.transportGroup.addOnButtonCheckedListener(TlsToggleListener(this))
        binding.saveButton.setOnClickListener(SipAccountClickListener(this, 2))
    }

    /**
     * Shows or hides the advanced section and switches the button label between "change" and "add".
     */
    fun setAdvancedShown(shown: Boolean) {
        // GONE also removes the section from layout, not just from view.
        binding.advancedSection.visibility = if (shown) View.VISIBLE else View.GONE
        val textRes = if (shown) R.string.change else R.string.add
        binding.button.setText(textRes)
    }

    companion object {
        @JvmStatic
        fun textOf(field: TextInputEditText): String {
            return field.text?.toString()?.let { str -> str.trim() } ?: ""
        }
    }
}
