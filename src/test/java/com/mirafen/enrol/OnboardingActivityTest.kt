/*
 * Drives the onboarding screen under Robolectric against a local phone-system stub. It covers the
 * permission rows, the settings fallback for a permission Android will no longer ask for, and
 * three ways to enrol: a deep link, a typed link, and an HTTPS server whose certificate the user
 * confirms. grantAll and start set up each test, while dialog() and first() reach into the latest
 * alert. assertEnrolled checks the outcome all enrolment paths share: the activity finishes, the
 * account and token are stored, and the SIP service and home screen are started.
 */
package com.mirafen.enrol

import testsupport.waitFor
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.account.loadAccount
import app.account.loadToken
import com.mirafen.sip.SipService
import com.mirafen.ui.HomeActivity
import onboarding.Permission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNotificationManager
import phonesystem.PhoneSystemStub
import java.security.MessageDigest

/** Robolectric keeps no full-screen-intent access (API 34+) that a test could grant: granted here. */
@Implements(NotificationManager::class)
class GrantedFullScreenIntent : ShadowNotificationManager() {
    @Implementation
    fun canUseFullScreenIntent() = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GrantedFullScreenIntent::class])
class OnboardingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: PhoneSystemStub? = null

    @After
    fun stop() {
        server?.stop()
    }

    private fun serve(https: Boolean = false, basePath: String = "") =
        PhoneSystemStub(https, basePath = basePath).start().also { server = it }

    private fun grantAll() {
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS)
        // The battery-optimization exemption is not a runtime permission, so it is granted through
        // the PowerManager shadow.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /**
     * With no link the intent carries null data and onboarding opens as a plain launch; a link
     * becomes the VIEW intent's data.
     */
    private fun start(link: String? = null, intent: Intent = Intent(Intent.ACTION_VIEW, link?.let(Uri::parse), app, OnboardingActivity::class.java)) =
        Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first search that returns the first view of the given type, the view itself included,
     * or null when there is none.
     */
    private fun <T : View> View.first(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(type) } }

    private fun assertEnrolled(activity: OnboardingActivity, stub: PhoneSystemStub, code: String) {
        // Enrolment completes asynchronously, so the test polls for the activity to finish before
        // reading stored state.
        waitFor(10_000) { activity.isFinishing }
        val account = loadAccount(app)!!
        assertEquals(stub.baseUrl to stub.extensionOf(code), account.baseUrl to account.username)
        assertEquals(stub.tokenOf(code), loadToken(app))
        assertEquals(SipService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun permissionRowsAskAndRefresh() {
        val activity = start().get()
        assertEquals(Permission.allPermissions.size, activity.binding.contentLayout.let { it as ViewGroup }.childCount)
        val mic = activity.stepRows.getValue(Permission.MICROPHONE)
        mic.actionButton.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // Robolectric does not answer permission requests, so the result is passed back by hand.
        // Once granted, the row hides its button and summary but keeps its label.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(View.GONE, mic.actionButton.visibility)
        assertEquals(View.GONE, mic.summaryText.visibility)
        assertEquals(View.VISIBLE, mic.labelText.visibility)
        assertEquals(View.GONE, activity.binding.inputField.visibility)

        activity.stepRows.getValue(Permission.BATTERY).actionButton.performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun permissionDeniedForGoodOffersTheAppSettings() {
        // Marks camera as already asked while it is still not granted. The button then shows an
        // explanation dialog instead of a permission request.
        app.getSharedPreferences("mirafen.onboarding", 0).edit().putBoolean("asked.$CAMERA", true).commit()
        val activity = start().get()
        activity.stepRows.getValue(Permission.CAMERA).actionButton.performClick()
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.endsWith("Android will not ask again, so this one has to be switched on in settings."))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs whatever the click queued before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", settings.action to settings.dataString)
    }

    @Test
    fun deepLinkWaitsForThePermissionsThenEnrols() {
        val stub = serve(basePath = "/tenant/mirafen")
        val code = stub.issueCode()
        // Opened on the phone, the link (with a path before /a/) reaches onboarding through the manifest's filter.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(stub.signInLink(code))).addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving through PackageManager exercises the manifest's intent filter, not just the
        // activity class.
        val target = app.packageManager.resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        assertEquals(OnboardingActivity::class.java.name, target?.name)
        val controller = start(intent = view.setClassName(app, target!!.name))
        // No token yet: without the permissions, the link is held rather than redeemed.
        assertNull(stub.tokenOf(code))

        grantAll()
        // Pausing and resuming lets the screen pick up the newly granted permissions, which
        // releases the held link.
        controller.pause().resume()
        assertEnrolled(controller.get(), stub, code)
    }

    @Test
    fun typedLinkShowsErrorsThenEnrols() {
        val stub = serve()
        val used = stub.issueCode().also { stub.revoke(it) }
        val code = stub.issueCode()
        grantAll()
        val activity = start().get()
        for ((link, error) in listOf(
            "pbx.example/a/$code" to "", // not a link: refused before anything is sent
            stub.signInLink("0000") to "This sign-in code is not valid.",
            stub.signInLink(used) to "That sign-in code has expired or has already been used.",
            stub.signInLink(code) to null,
        )) {
            activity.binding.primaryLayout.performClick()
            dialog().window!!.decorView.first(EditText::class.java)!!.setText(link)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // An empty expected error accepts any non-empty title, because that refusal text is
            // not checked. A null expected error means success, which assertEnrolled checks
            // afterwards.
            if (error != null) waitFor(10_000) { activity.binding.titleText.text.toString().let { if (error == "") it.isNotEmpty() else it == error } }
            // The unlinkable entry runs first, so an empty received list proves it was refused
            // without contacting the stub.
            if (error == "") assertTrue(stub.received.isEmpty())
        }
        assertEnrolled(activity, stub, code)
    }

    @Test
    fun untrustedCertificateIsConfirmedThenPinned() {
        val stub = serve(https = true)
        val code = stub.issueCode()
        grantAll()
        val activity = start(stub.signInLink(code)).get()
        waitFor(10_000) { ShadowDialog.getLatestDialog() is AlertDialog }
        // SHA-256 of the encoded certificate as colon-separated uppercase hex pairs; for example,
        // bytes 0x0A and 0xFF give 0A:FF.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(stub.certificate!!.encoded).joinToString(":") { "%02X".format(it) }
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.endsWith(fingerprint))

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEnrolled(activity, stub, code)
        assertEquals(stub.certificatePin, loadAccount(app)!!.pin)
    }
}
