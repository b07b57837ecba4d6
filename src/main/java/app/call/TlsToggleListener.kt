package app.call

import com.mirafen.R
import com.mirafen.ui.OnToggleListener
import com.mirafen.ui.SipAccountActivity

class TlsToggleListener(val activity: SipAccountActivity) : OnToggleListener {
    override fun onToggle(buttonId: Int, checked: Boolean) {
        // Only checks act, so the switch is enabled while TLS is selected and disabled when
        // another transport is chosen.
        if (checked) {
            activity.binding.verifyTlsSwitch.setEnabled(buttonId == R.id.account_transport_tls)
        }
    }
}
