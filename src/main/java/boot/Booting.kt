package boot

import android.content.Context
import app.account.loadAccount
import secure.SecureStore

object Booting {
    /** The service comes back after a reboot only with a stored account and SIP password. */
    fun shouldStart(context: Context): Boolean =
        loadAccount(context) != null && SecureStore(context).read("sip_password") != null
}
