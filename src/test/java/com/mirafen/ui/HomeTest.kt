/*
 * Gives Home tests a shared harness: each instance starts its own PhoneSystemStub server, a test
 * sets up an account either by redeeming an enrolment code (enrol) or by writing plain SIP
 * settings (plainSip), and only then calls launch. launch starts HomeActivity from the launcher
 * intent and then creates and starts the SipService that Home asked for. The helpers that read
 * rows, dialogs and menus idle the main looper before or after acting, so posted UI work has run
 * before a test looks. stop tears down the service, then Linphone, then the server.
 */
package com.mirafen.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.call.ContactsAdapter
import app.enrollment.ApiClient
import app.enrollment.EnrollLink
import com.mirafen.sip.LinphoneManager
import com.mirafen.sip.SipService
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import phonesystem.PhoneSystemStub
import secure.SecureStore

/** Home as the launcher starts it, with the SIP service Android then starts, on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
abstract class HomeTest {
    /**
     * The server starts as soon as the instance is built, so every test gets a fresh one and stop
     * must always shut it.
     */
    val app = RuntimeEnvironment.getApplication()
    val server = PhoneSystemStub().start()
    lateinit var code: String
    lateinit var home: HomeActivity
    lateinit var controller: ActivityController<HomeActivity>
    /**
     * Null until launch runs, so stop also works for tests that never launched.
     */
    var service: ServiceController<SipService>? = null

    @After
    fun stop() {
        service?.destroy()
        LinphoneManager.stop()
        server.stop()
    }

    /** Enrols at the stand-in; returns the extension. */
    fun enrol(vararg config: Pair<String, Any?>): String {
        // Kept in the field so a subclass can refer to the same enrolment later.
        code = server.issueCode(*config)
        // Redeems against this server's base URL before the extension is looked up for the same
        // code.
        ApiClient.redeemCode(app, EnrollLink(server.baseUrl, code), null)
        return server.extensionOf(code)
    }

    fun plainSip() {
        // commit, not apply, so manual, user, host and domain are written before launch reads
        // them; the password goes to SecureStore rather than to these preferences.
        app.getSharedPreferences("mirafen.account", 0).edit().putBoolean("manual", true)
            .putString("sip_user", "100").putString("sip_host", "pbx.test").putString("domain", "pbx.test").commit()
        SecureStore(app).put("sip_password", "pw")
    }

    fun launch() {
        // The package's launcher intent makes Home start exactly as from the launcher, and setup
        // drives it through to resumed.
        controller = Robolectric.buildActivity(HomeActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        home = controller.get()
        // Robolectric only records started services, so the intent Home started is taken from the
        // shadow application and run by hand through create and startCommand; this needs Home to
        // have started a service during setup.
        service = Robolectric.buildService(SipService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The cast fails if the list's adapter is not a ContactsAdapter.
     */
    val rows get() = (home.binding.resultsList.adapter as ContactsAdapter).items

    fun row(i: Int): View {
        idle()
        // A view holder exists only after layout, hence the idle first; a position that is not
        // laid out gives null and the !! throws.
        return home.binding.resultsList.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Takes the most recent dialog and fails if it is not an AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    /**
     * Clicks the item through the activity's shadow and idles, so its effects land before the
     * caller checks them.
     */
    fun menu(id: Int) = shadowOf(home).clickMenuItem(id).also { idle() }

    fun dial(number: String) {
        // Types the number and presses call, then idles so the call attempt has run.
        home.binding.dialInput.setText(number)
        home.binding.callButton.performClick()
        idle()
    }
}

/** The contacts provider: two phone numbers. */
class PhoneBook : ContentProvider() {
    /**
     * Answers every query alike, ignoring URI, selection and order: two rows whose four values
     * fill the caller's projection in order, the third column getting 2 and 1 and the fourth null.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { addRow(arrayOf("Dana Doe", "555 0101", 2, null)); addRow(arrayOf("Eve", "555 0202", 1, null)) }
    /**
     * Creation succeeds; every write below is a no-op that reports nothing changed.
     */
    override fun onCreate() = true
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
