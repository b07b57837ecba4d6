/*
 * Exercises the meetings list and the in-meeting screen against a PhoneSystemStub. signIn enrols
 * as Ann and sets up room 800 (video, with Bob already in and highlighted) and room 801 (audio
 * only, with a PIN). openList builds MeetingsActivity and waits until roomCounts has an entry for
 * room 800, which shows the live counts loaded off the main thread have arrived. Tests that join
 * start LinphoneManager with the loaded account first. Calls are driven from the remote side
 * through FarEnd, and the main looper is idled after each call change so the screens have caught
 * up.
 */
package com.mirafen.ui

import testsupport.waitFor
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import app.account.loadAccount
import app.call.CallerViewHolder
import app.enrollment.ApiClient
import app.enrollment.EnrollLink
import com.google.android.material.button.MaterialButton
import com.mirafen.R
import com.mirafen.sip.LinphoneManager
import com.mirafen.sip.TelecomBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import phonesystem.PhoneSystemStub

@RunWith(RobolectricTestRunner::class)
class MeetingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = PhoneSystemStub().start()
    private lateinit var ext: String

    @Before fun signIn() {
        // The extension is kept so Ann can later be put into a room under her own number.
        val code = server.issueCode("display_name" to "Ann")
        ext = server.extensionOf(code)
        ApiClient.redeemCode(app, EnrollLink(server.baseUrl, code), null)
        // Room 800 allows video; room 801 is audio only and needs a PIN.
        server.addRoom("800", "Board room", video = true)
        server.addRoom("801", "Huddle", video = false, pin = true)
        server.joinRoom("800", "301", "Bob", highlighted = true)
    }

    @After fun stop() {
        LinphoneManager.stop()
        server.stop()
    }

    /**
     * Waits on room 800's count, since it only appears once the live counts arrive, so the rows
     * bind with numbers.
     */
    private fun openList() = Robolectric.buildActivity(MeetingsActivity::class.java, Intent(app, MeetingsActivity::class.java)).setup()
        .also { s -> waitFor { s.get().roomCounts["800"] != null } }

    /**
     * Casts to CallerViewHolder; a row that is not laid out gives null and fails the cast.
     */
    private fun MeetingsActivity.row(i: Int) = (binding.list.findViewHolderForAdapterPosition(i) as CallerViewHolder).binding

    @Test fun listShowsRoomsWithLiveCountsAndAFailedReloadShowsTheError() {
        val screen = openList()
        val a = screen.get()
        // Bob is the single participant in room 800.
        assertEquals("Ext. 800 · 1 of 6", a.row(0).detailText.text.toString())
        assertEquals("1", a.row(0).countText.text.toString())
        assertEquals("Audio only · PIN", a.row(1).tagsText.text.toString())
        // The audio-only room hides decrementButton, which on row 0 is the one used below to join
        // with video.
        assertEquals(View.GONE, a.row(1).decrementButton.visibility)
        // stop then start reloads the list, and Carla joining makes room 800's first count 2.
        server.joinRoom("800", "302", "Carla")
        screen.stop().start()
        waitFor { a.roomCounts["800"]?.first == 2 }
        // With the server gone the reload fails: the status text shows the error, but the two
        // rooms from the last good load stay in the adapter.
        server.stop()
        screen.stop().start()
        waitFor { a.binding.statusText.text.isNotEmpty() }
        assertEquals("Couldn't refresh the meeting rooms.", a.binding.statusText.text.toString())
        assertEquals(2, a.adapter.itemCount)
    }

    @Test fun joiningUsesTheChosenTierAndIsRefusedDuringACallOrInAFullRoom() {
        // Linphone must be running for a join to place a call.
        LinphoneManager.start(app, loadAccount(app)!!, "pw")
        val a = openList().get()
        // The tier button is found by its tag; the choice is saved to the meetings preferences at
        // once and the detail text follows it.
        a.binding.tierGroup.findViewWithTag<MaterialButton>("high").performClick()
        assertEquals("high", app.getSharedPreferences("mirafen.meetings", 0).getString("tier", null))
        assertEquals("720p · up to 1500 kbps", a.binding.tierDetail.text.toString())

        // Joins room 800: this opens MeetingActivity with the room as an extra and places a video
        // call with a preferred width of 1280, matching the 720p of the high tier.
        a.row(0).decrementButton.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MeetingActivity::class.java.name, started.component!!.className)
        assertEquals("800", started.getStringExtra("com.mirafen.MEETING_ROOM"))
        val call = LinphoneManager.currentCall.value!!
        assertTrue(call.params.isVideoEnabled)
        assertEquals(1280, call.core.preferredVideoDefinition!!.width)

        // A second join while the first call is still up is refused with the call_error toast.
        a.row(1).incrementButton.performClick()
        assertEquals(a.getString(R.string.call_error), ShadowToast.getTextOfLatestToast())
        // After hanging up and idling, the same button joins room 801 with video off, matching the
        // room's video = false.
        LinphoneManager.hangUp(null)
        shadowOf(Looper.getMainLooper()).idle()
        a.row(1).incrementButton.performClick()
        assertFalse(LinphoneManager.currentCall.value!!.params.isVideoEnabled)
        LinphoneManager.hangUp(null)
        shadowOf(Looper.getMainLooper()).idle()

        // With the server's limit at 1 and Bob already in room 800, a fresh list disables the join
        // button, and calling host directly is still refused with a toast quoting the limit.
        server.maxParticipants = 1
        val full = openList().get()
        assertFalse(full.row(0).incrementButton.isEnabled)
        full.adapter.host(full.adapter.items[0], false)
        assertEquals("This room is full (at most 1 people).", ShadowToast.getTextOfLatestToast())
    }

    @Test fun meetingScreenFollowsTheCallShowsTheRosterSendsDtmfAndChangesTheTier() {
        LinphoneManager.start(app, loadAccount(app)!!, "pw")
        server.joinRoom("800", ext, "Ann")
        openList() // caches the meetings config, as the way into a meeting does
        val intent = Intent(app, MeetingActivity::class.java).putExtra("com.mirafen.MEETING_ROOM", "800")
        val m = Robolectric.buildActivity(MeetingActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(m.isFinishing) // no call yet: RoomJoinHandler places it after opening the screen
        // Places the call to room 800 that the already open screen is waiting to follow.
        assertTrue(TelecomBridge.placeCall(app, "800", false))
        shadowOf(Looper.getMainLooper()).idle()
        // Until the far end answers, the time text reads Connecting….
        assertEquals("Connecting…", m.binding.timeText.text.toString())
        // Waits for the roster to load and lay out at least its first two rows.
        waitFor { m.binding.listView.adapter!!.itemCount > 0 && m.binding.listView.findViewHolderForAdapterPosition(1) != null }
        val names = (0..2).map { m.binding.listView.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.nameText).text.toString() }
        // Bob comes first, Ann's own extension is shown as You, and the third row has an empty
        // name.
        assertEquals(listOf("Bob", "You", ""), names)

        val call = LinphoneManager.currentCall.value!!
        // FarEnd answers as the remote side would, and the screen switches to Connected.
        FarEnd.answer(call)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Connected", m.binding.timeText.text.toString())
        // Buttons 5 and 12 send 5 and #; the far end heard both, and the title echoes the digits
        // sent.
        m.binding.actionButton5.performClick()
        m.binding.actionButton12.performClick()
        assertEquals("5#", call.dtmfsHeard.toString())
        assertEquals("5#", m.binding.titleText.text.toString())

        // The first item in the tier dialog is low; picking it saves the tier and relabels the
        // button.
        m.binding.seekButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals("low", app.getSharedPreferences("mirafen.meetings", 0).getString("tier", null))
        assertEquals("Low", m.binding.seekButton.text.toString())

        // A hang-up from the remote side ends the call, and the screen finishes itself.
        FarEnd.hangUp(call)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(m.isFinishing)
    }
}
