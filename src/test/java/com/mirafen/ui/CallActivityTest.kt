/*
 * Checks CallActivity against a running LinphoneManager. Each test starts the stack with a stored
 * account, lets FarEnd ring or answer, opens the screen from the intent the app itself would use,
 * and clicks its bound views. The ring and answered helpers give each test a live call together
 * with its screen. Results are read from the call's parameters, state and call log, and from the
 * views' text and visibility. Dialogs are found through ShadowDialog, and each action is followed
 * by idle so that posted UI updates land before the asserts.
 */
package com.mirafen.ui

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.account.clearAccount
import app.account.saveAccount
import com.mirafen.sip.LinphoneManager
import com.mirafen.sip.TelecomBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CallActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the saved account that start needs; tests also call it to restore the account
     * partway through.
     */
    private fun storeAccount() = saveAccount(app, "https://pbx.example.org", JSONObject()
        .put("domain", "example.org").put("sip_user", "100").put("sip_password", "pw").put("sip_host", "example.org"), null, null)

    /**
     * Every test gets a freshly started stack, which stopStack stops again.
     */
    @Before fun startStack() { LinphoneManager.start(app, storeAccount(), "pw"); idle() }

    @After fun stopStack() { LinphoneManager.stop(); idle() }

    /**
     * setup() takes the activity through create, start and resume, and then the looper is drained.
     */
    private fun open(intent: Intent): CallActivity =
        Robolectric.buildActivity(CallActivity::class.java, intent).setup().get().also { idle() }

    /** The far end rings the app; the screen opens through the ringing notification's full-screen intent. */
    private fun ring(video: Boolean = false): Pair<Call, CallActivity> {
        val call = FarEnd.call("\"Alice\" <sip:alice@example.org>", video)
        idle()
        // The ringing notification's full-screen intent is the route into the screen for incoming
        // calls.
        val ringing = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(LinphoneManager.RING_NOTIFICATION_ID)
        return call to open(shadowOf(ringing.fullScreenIntent).savedIntent)
    }

    /**
     * Clicking backButton answers the ringing call, as the first test shows.
     */
    private fun answered(): Pair<Call, CallActivity> = ring().also { it.second.binding.backButton.performClick(); idle() }

    private fun View.shown() = visibility == View.VISIBLE

    /**
     * Returns null when no dialog has been shown.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    @Test fun incomingCallAnswersAndHangUpClosesTheScreen() {
        val (call, screen) = ring()
        val b = screen.binding
        // While the call rings, the answer and decline row shows and the in-call layout is hidden;
        // counterText holds the caller's display name.
        assertTrue(b.buttonRow.shown()); assertFalse(b.rootLayout.shown())
        assertEquals("Incoming call", b.titleText.text.toString()); assertEquals("Alice", b.counterText.text.toString())

        b.backButton.performClick(); idle()
        // Answering runs the call up to StreamsRunning and swaps the two layouts.
        assertEquals(Call.State.StreamsRunning, call.state)
        assertFalse(b.buttonRow.shown()); assertTrue(b.rootLayout.shown())
        // The answer was audio only, so the remote video view stays hidden.
        assertEquals("Connected", b.titleText.text.toString()); assertFalse(b.previewView2.shown())

        // closeButton hangs up on this side; the call log records Success and the screen finishes.
        b.closeButton.performClick(); idle()
        assertEquals(Call.State.Released, call.state); assertEquals(Call.Status.Success, call.callLog.status)
        assertTrue(screen.isFinishing)
    }

    @Test fun answeringWithVideoShowsBothVideos() {
        val (call, screen) = ring(video = true)
        val b = screen.binding
        assertTrue(b.headerLayout.shown())
        // On a video offer, menuButton answers with video and turns on both video views; infoText
        // then offers to stop the video.
        b.menuButton.performClick(); idle()
        assertTrue(call.currentParams.isVideoEnabled)
        assertTrue(b.previewView2.shown()); assertTrue(b.previewContainer.shown())
        assertEquals("Stop video", b.infoText.text.toString())
    }

    @Test fun declineAndFarEndHangUpReleaseAndCloseTheScreen() {
        val (declined, first) = ring()
        // helpButton declines the call, and the call log shows Declined.
        first.binding.helpButton.performClick(); idle()
        assertEquals(Call.Status.Declined, declined.callLog.status); assertTrue(first.isFinishing)

        val (call, second) = answered()
        // A hang-up from the far end also finishes the screen.
        FarEnd.hangUp(call); idle()
        assertEquals(Call.State.Released, call.state); assertTrue(second.isFinishing)
    }

    @Test fun outgoingCallShowsItsStatesOnTheScreen() {
        assertTrue(TelecomBridge.placeCall(app, "200", video = true)); idle()
        val call = LinphoneManager.currentCall.value!!
        // The activity that placeCall started is rebuilt from its recorded intent.
        val screen = open(shadowOf(app).nextStartedActivity)
        val b = screen.binding
        assertEquals("Calling…", b.titleText.text.toString())
        // INVISIBLE rather than GONE, so the controls keep their space while the call is dialling;
        // the preview shows at once because video was requested.
        assertEquals(View.INVISIBLE, b.controlsLayout.visibility); assertTrue(b.previewContainer.shown())
        FarEnd.ringing(call); idle()
        assertEquals("Ringing…", b.titleText.text.toString())
        FarEnd.answer(call); idle()
        assertEquals("Connected", b.titleText.text.toString()); assertTrue(b.previewView2.shown())
        assertTrue(b.switchCameraButton.isShown && b.switchCameraButton.isEnabled)  // Transfer
    }

    @Test fun muteAndSpeakerToggleAndShowTheirState() {
        val (call, screen) = answered()
        val b = screen.binding
        b.zoomOutButton.performClick()
        // zoomOutButton toggles mute, and statusText names the action the next tap would take.
        assertTrue(LinphoneManager.isMuted()); assertEquals("Unmute", b.statusText.text.toString())
        b.zoomOutButton.performClick()
        assertFalse(LinphoneManager.isMuted()); assertEquals("Mute", b.statusText.text.toString())

        b.recordButton.performClick()
        // recordButton switches the output between speaker and earpiece, and recordLabel again
        // names the next action.
        assertEquals(AudioDevice.Type.Speaker, call.outputAudioDevice?.type); assertEquals("Speaker off", b.recordLabel.text.toString())
        b.recordButton.performClick()
        assertEquals(AudioDevice.Type.Earpiece, call.outputAudioDevice?.type); assertEquals("Speaker", b.recordLabel.text.toString())
    }

    @Test fun videoButtonTurnsVideoOnAndOffAndSizeButtonResizesThePreview() {
        val (call, screen) = answered()
        val b = screen.binding
        val density = screen.resources.displayMetrics.density
        b.galleryButton.performClick(); idle()
        assertTrue(call.currentParams.isVideoEnabled)
        assertTrue(b.previewView2.shown()); assertTrue(b.previewContainer.shown())
        // The preview starts at 160 dp; at density 2 that is 320 px, and toInt() drops any
        // fraction.
        assertEquals((160 * density).toInt(), b.previewContainer.layoutParams.height)

        b.zoomInButton.performClick()
        // The second size is half the screen height in pixels; a further click returns to 160 dp.
        assertEquals(screen.resources.displayMetrics.heightPixels / 2, b.previewContainer.layoutParams.height)
        b.zoomInButton.performClick()
        assertEquals((160 * density).toInt(), b.previewContainer.layoutParams.height)

        b.galleryButton.performClick(); idle()
        assertFalse(call.currentParams.isVideoEnabled)
        assertFalse(b.previewView2.shown()); assertEquals("Start video", b.infoText.text.toString())
    }

    @Test fun keypadSendsDtmfAndShowsTheDigits() {
        val (call, screen) = answered()
        val b = screen.binding
        b.overlayButton.performClick()
        assertTrue(b.footerLayout.shown()); assertFalse(b.actionsLayout.shown())
        // These four keys give 1, *, 0 and # in that order; each digit is sent as DTMF and echoed
        // in subtitleText.
        for (key in listOf(b.optionButton2, b.optionButton12, b.optionButton1, b.optionButton11)) key.performClick()
        assertEquals("1*0#", call.dtmfsHeard.toString()); assertEquals("1*0#", b.subtitleText.text.toString())

        b.confirmButton.performClick()
        // confirmButton closes the keypad, brings back the actions and clears the echoed digits.
        assertFalse(b.footerLayout.shown()); assertTrue(b.actionsLayout.shown()); assertEquals("", b.subtitleText.text.toString())
    }

    @Test fun transferSendsTheTypedTargetAndIgnoresAnEmptyOne() {
        val (call, screen) = answered()
        val b = screen.binding
        b.switchCameraButton.performClick(); idle()
        // Confirming with an empty field sends no REFER and leaves the call as it was.
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertNull(call.referTo); assertEquals("Connected", b.titleText.text.toString())

        b.switchCameraButton.performClick(); idle()
        val dialog = latestDialog()!!
        // Spaces around the target are trimmed, and the bare extension is completed with the
        // account's domain.
        dialog.window!!.decorView.editText()!!.setText(" 200 ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("sip:200@example.org", call.referTo?.asStringUriOnly())
        assertEquals("Transferring…", b.titleText.text.toString())
    }

    @Test fun qualityDialogAppearsOnlyWithAUsername() {
        val (_, screen) = answered()
        clearAccount(app)
        screen.binding.flashButton.performClick(); idle()
        // With no stored account there is no username, so no quality dialog opens.
        assertNull(latestDialog())

        storeAccount()
        screen.binding.flashButton.performClick(); idle()
        assertTrue(latestDialog()!!.isShowing)
    }

    @Test fun remoteVideoRequestAsksAndEachAnswerReachesTheStack() {
        val (call, screen) = answered()
        FarEnd.requestVideo(call); idle()
        // Refusing the remote video request keeps the call audio only, leaves it running and
        // clears the screen's dialog reference.
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertFalse(call.currentParams.isVideoEnabled); assertEquals(Call.State.StreamsRunning, call.state)
        assertNull(screen.dialog)

        FarEnd.requestVideo(call); idle()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // Accepting the request turns video on and shows the remote view.
        assertTrue(call.currentParams.isVideoEnabled); assertTrue(screen.binding.previewView2.shown())
    }
}
