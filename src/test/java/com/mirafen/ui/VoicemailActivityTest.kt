/*
 * Tests VoicemailActivity against a PhoneSystemStub: signIn redeems a code for a fresh extension,
 * and each test adds messages for that extension on the server, either before the screen opens or
 * while it is open. Loading happens off the main thread, so each check first uses waitFor on the
 * adapter count or the error text. open records every controller in screens so that stop can
 * destroy them before Linphone and the server go down. The tests cover the list's states, playback
 * of the downloaded audio, the long-press menu, and calling the sender back.
 */
package com.mirafen.ui

import testsupport.waitFor
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import app.account.loadAccount
import app.call.VoicemailViewHolder
import app.enrollment.ApiClient
import app.enrollment.EnrollLink
import com.mirafen.sip.LinphoneManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import phonesystem.PhoneSystemStub
import secure.SecureStore
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoicemailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PhoneSystemStub().start()
    /**
     * Kept so a test can revoke it and make loading fail.
     */
    private lateinit var code: String
    private lateinit var ext: String

    @Before
    fun signIn() {
        code = server.issueCode()
        ext = server.extensionOf(code)
        ApiClient.redeemCode(app, EnrollLink(server.baseUrl, code), null)
    }

    /**
     * Every controller that open builds, destroyed in stop so no screen or player outlives its
     * test.
     */
    private val screens = mutableListOf<ActivityController<VoicemailActivity>>()

    @After
    fun stop() {
        screens.forEach { it.destroy() }
        LinphoneManager.stop()
        server.stop()
    }

    private fun open() =
        Robolectric.buildActivity(VoicemailActivity::class.java, Intent(app, VoicemailActivity::class.java)).setup().also(screens::add)


    private fun VoicemailActivity.row(i: Int) =
        (binding.recycler.findViewHolderForAdapterPosition(i) as VoicemailViewHolder).binding

    /**
     * Gives the text only while errorText is visible and null otherwise, so hidden stale text
     * counts as no error.
     */
    private fun VoicemailActivity.errorShown() =
        binding.errorText.text.toString().takeIf { binding.errorText.visibility == View.VISIBLE }

    @Test
    fun listMarksUnreadAndEmptyOrFailedLoadShowsItsText() {
        val screen = open()
        val a = screen.get()
        // An empty mailbox shows No voicemail in the error text.
        waitFor { a.errorShown() != null }
        assertEquals("No voicemail", a.errorShown())

        server.addVoicemail(ext, from = "301", fromName = "Bob", urgent = true)
        // A message with no sender number, added as already heard.
        server.addVoicemail(ext, from = "", isNew = false)
        // pause then resume reloads the list.
        screen.pause().resume()
        waitFor { a.adapter.itemCount == 2 }
        assertNull(a.errorShown())
        // Row 0 is the message without a sender, shown as Unknown caller; Bob's new, urgent
        // message is row 1, with its dot and a bold name.
        val (unknown, bob) = listOf(a.row(0), a.row(1))
        assertEquals(listOf("Unknown caller", "Bob"), listOf(unknown.name.text.toString(), bob.name.text.toString()))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(unknown.newDot.visibility, bob.newDot.visibility))
        assertEquals(Typeface.BOLD, bob.name.typeface.style)

        // After revoking the code, the next reload fails with the load error.
        server.revoke(code)
        screen.pause().resume()
        waitFor { a.errorShown() != null }
        assertEquals("Couldn't load your voicemail.", a.errorShown())
    }

    @Test
    fun playTogglesPlaybackOfTheDownloadedAudioAndStopsOnCompletionOrLeaving() {
        val id = server.addVoicemail(ext, from = "301", duration = 2)
        val screen = open()
        val a = screen.get()
        waitFor { a.adapter.itemCount == 1 }
        // The audio is downloaded into cacheDir as vm-<id>.wav.
        val audio = File(a.cacheDir, "vm-$id.wav")
        // Registers a 2000 ms length for that path with ShadowMediaPlayer, so the player prepares
        // and runs against the looper clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.path), ShadowMediaPlayer.MediaInfo(2000, 0))
        fun play() {
            a.row(0).playButton.performClick()
            waitFor { a.mediaPlayer != null }
        }

        play()
        // More than 44 bytes, the size of a bare WAV header, so audio data was written.
        assertTrue(audio.length() > 44 && a.mediaPlayer!!.isPlaying)
        // 1000 ms into the 2000 ms clip, the progress shown lies in 40..60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(View.VISIBLE, a.row(0).progress.visibility)
        assertTrue(a.row(0).progress.progress in 40..60)
        // A second click stops playback and sets mediaPlayer to null at once; the progress bar
        // hides only after the looper runs.
        a.row(0).playButton.performClick()
        assertNull(a.mediaPlayer)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, a.row(0).progress.visibility)

        play()
        // Idling past the 2000 ms length completes playback, which also clears the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertNull(a.mediaPlayer)

        play()
        // Leaving the screen clears the player as well.
        screen.pause().stop()
        assertNull(a.mediaPlayer)
    }

    @Test
    fun longPressMarksReadOrUnreadAndDeletesAfterConfirmation() {
        val id = server.addVoicemail(ext, from = "301", fromName = "Bob")
        val a = open().get()
        waitFor { a.adapter.itemCount == 1 }
        // Long-presses row 0 and picks from the menu dialog: item 0 toggles read or unread, item 1
        // asks to delete.
        fun choose(item: Int) {
            a.row(0).row.performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        }

        // On a new message, item 0 marks it read on the server and hides the dot; choosing it
        // again marks the message new.
        choose(0)
        waitFor { !a.messages[0].isNew }
        assertFalse(server.voicemail(ext)[0].optBoolean("new"))
        assertEquals(View.GONE, a.row(0).newDot.visibility)
        choose(0)
        waitFor { a.messages[0].isNew }
        assertTrue(server.voicemail(ext)[0].optBoolean("new"))

        // A cached audio file that deleting must remove.
        val audio = File(a.cacheDir, "vm-$id.wav").apply { writeText("cached") }
        choose(1)
        // Still one message, since deletion waits for the positive button of the confirm dialog.
        assertEquals(1, a.adapter.itemCount)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { a.adapter.itemCount == 0 }
        assertTrue(server.voicemail(ext).isEmpty())
        assertFalse(audio.exists())
        // Deleting the last message brings back the empty text.
        assertEquals("No voicemail", a.errorShown())
    }

    @Test
    fun callButtonCallsTheSenderBackAndIsHiddenWithoutNumber() {
        server.addVoicemail(ext, from = "301", fromName = "Bob")
        server.addVoicemail(ext, from = "")
        // Linphone runs with the password that enrolment stored in SecureStore.
        LinphoneManager.start(app, loadAccount(app)!!, SecureStore(app).read("sip_password")!!)
        val a = open().get()
        waitFor { a.adapter.itemCount == 2 }
        // Row 0 is the message without a number, so it has no call button.
        assertEquals(View.GONE, a.row(0).callButton.visibility)

        // Calling Bob back places a call to 301 and opens CallActivity.
        a.row(1).callButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("301", LinphoneManager.currentCall.value!!.remoteAddress.username)
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
