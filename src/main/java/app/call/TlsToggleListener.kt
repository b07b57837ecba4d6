/*
 * Enables the verify-TLS switch only while the TLS transport button is checked. Uncheck events are
 * ignored, so the newly checked button decides.
 */
package app.call

import com.mirafen.R
import com.google.android.material.button.MaterialButtonToggleGroup
import com.mirafen.ui.SipAccountActivity

class TlsToggleListener(val activity: SipAccountActivity) : MaterialButtonToggleGroup.OnButtonCheckedListener {
    override fun onButtonChecked(group: MaterialButtonToggleGroup, buttonId: Int, checked: Boolean) {
        if (checked) {
            activity.binding.verifyTlsSwitch.setEnabled(buttonId == R.id.transport_tls)
        }
    }
}
