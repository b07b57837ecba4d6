/*
 * Drives the home screen of an enrolled account through the HomeTest helpers enrol, launch, rows,
 * row, dial, menu and press. Each test first seeds the server with colleagues, rooms, calls,
 * voicemails or presence. It then checks one area of the screen: the header, the dial pad, contact
 * rows, the in-call card, the history tab, the status dialog, contact sharing or the menu.
 * Background fetches are awaited with waitFor. Timed behaviour, such as the status text hiding or
 * the presence poll, is reached by advancing the main looper.
 */
package com.mirafen.ui

import testsupport.waitFor
import android.Manifest.permission.READ_CONTACTS
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import app.account.loadAccount
import app.calls.PresenceStatus
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mirafen.R
import com.mirafen.enrol.OnboardingActivity
import com.mirafen.sip.LinphoneManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.FarEnd
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit.SECONDS

class HomeScreenTest : HomeTest() {
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun headerFollowsRegistrationAndDialPadPlacesCalls() {
        val ext = enrol("display_name" to "Ann Adams")
        launch()
        val b = home.binding
        // The name shows the display name's first word, the avatar shows its initial, and the
        // account line shows ext@domain.
        assertEquals(listOf("Ann", "A", "$ext@mirafen.test"), listOf(b.nameText, b.avatarText, b.accountText).map { it.text.toString() })
        assertEquals(View.VISIBLE, b.securityIcon.visibility)
        assertEquals("Registered", b.statusText.text.toString())
        assertEquals(0xFF2E7D32.toInt(), (b.statusDot.background as GradientDrawable).color!!.defaultColor)
        // Three seconds after registering, the status text hides; a tap on the dot shows it again.
        ShadowLooper.idleMainLooper(3, SECONDS)
        assertEquals(View.GONE, b.statusText.visibility)
        b.statusDot.performClick()
        assertEquals(View.VISIBLE, b.statusText.visibility)

        b.dialpadFab.performClick(); idle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, home.getBottomSheet().state)
        b.digit1.performClick(); b.digit0.performLongClick(); b.digitHash.performClick()
        b.backspaceButton.performClick()
        // Trace: 1, then a long press on 0 gives +, then # gives 1+#, and backspace leaves 1+.
        assertEquals("1+", b.dialInput.text.toString())
        // A long press clears the whole input, so the call button that follows has nothing to
        // dial.
        b.backspaceButton.performLongClick()
        b.callButton.performClick(); idle()
        assertNull(LinphoneManager.currentCall.value)
        b.digit3.performClick(); b.digit0.performClick(); b.digit1.performClick()
        b.callButton.performClick(); idle()
        assertEquals("301", LinphoneManager.currentCall.value!!.remoteAddress.username)
    }

    @Test
    fun contactsShowPresenceFilterAndCallWithTheInCallCard() {
        enrol()
        server.addColleague("301", "Bob Baker", state = "away", note = "At lunch")
        server.addColleague("302", "Carla Diaz", presence = "offline")
        server.addRoom("800", "Board room")
        launch()
        // Three entries were added, but only the two colleagues become rows; the room is not
        // listed.
        waitFor { rows.size == 2 && app.getSharedPreferences("mirafen.meetings", 0).contains("json") }
        val bob = row(0)
        // An away colleague shows the note, while an offline one falls back to the number.
        assertEquals(listOf("Bob Baker", "At lunch", "Carla Diaz", "302"), listOf(text(bob, R.id.nameText), text(bob, R.id.statusText), text(row(1), R.id.nameText), text(row(1), R.id.statusText)))
        assertEquals("Away", bob.findViewById<View>(R.id.presenceDot).contentDescription)
        // The offline colleague gets no video button.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(row(0), row(1)).map { it.findViewById<View>(R.id.videoButton).visibility })
        // The lower-case query matches a capitalised name, so the search ignores case.
        home.binding.searchInput.setText("car")
        assertEquals(listOf("302"), rows.map { it.number })
        home.binding.searchInput.setText("")

        row(0).findViewById<View>(R.id.videoButton).performClick(); idle()
        val call = LinphoneManager.currentCall.value!!
        assertTrue(call.params.isVideoEnabled)
        val card = home.binding
        assertEquals(listOf("301", "Connecting…"), listOf(card.callName, card.callDuration).map { it.text.toString() })
        // The sleep lets real time pass while the looper advance fires the tick, so the timer
        // reads 00:01.
        FarEnd.answer(call); Thread.sleep(1100); ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals("00:01", card.callDuration.text.toString())
        val place = card.callCard.x to card.callCard.y
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            // Down at 10, then move and up at 110, so the card should shift by 100 px.
            val at = if (action == MotionEvent.ACTION_DOWN) 10f else 110f
            // Arguments in order: downTime, eventTime, action, x, y, metaState.
            card.callCard.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, at, 0))
        }
        assertEquals(place.first + 100, card.callCard.x)
        shadowOf(app).clearNextStartedActivities()
        // Tapping the card reopens the call screen.
        card.callCard.performClick()
        assertEquals(CallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        card.callEndButton.performClick(); idle()
        assertEquals(View.GONE, card.callCard.visibility)

        row(0).findViewById<View>(R.id.audioButton).performClick(); idle()
        assertEquals(false, LinphoneManager.currentCall.value!!.params.isVideoEnabled)
        assertEquals(place, card.callCard.x to card.callCard.y)  // the next call's card is back in place
        LinphoneManager.hangUp(LinphoneManager.currentCall.value); idle()
        // Home fetched the meetings config at start, so a call to a room is no plain call.
        shadowOf(app).clearNextStartedActivities()
        dial("800")
        // Dialling a room starts no activity by itself; the meeting screen opens only from the
        // card and carries the room number as an extra.
        assertNull(shadowOf(app).nextStartedActivity)
        card.callCard.performClick()
        val meeting = shadowOf(app).nextStartedActivity
        assertEquals(MeetingActivity::class.java.name to "800", meeting.component!!.className to meeting.getStringExtra("com.mirafen.MEETING_ROOM"))
    }

    @Test
    fun historyVoicemailBadgeAndTwentySecondPresencePoll() {
        val ext = enrol()
        server.addColleague("301", "Bob Baker")
        server.addCall(ext, number = "302", name = "Carla", missed = true)
        repeat(2) { server.addVoicemail(ext, from = "301") }
        launch()
        // The badge counts the server's two voicemails; the message-waiting notice below replaces
        // the count with 5.
        waitFor { home.binding.voicemailButton.text.toString() == "2" }
        assertEquals("2 new voicemails", home.binding.voicemailButton.contentDescription)
        FarEnd.messagesWaiting(5); idle()
        assertEquals("5", home.binding.voicemailButton.text.toString())

        // Tab 1 is the history, and the missed call's detail starts with the missed arrow text.
        home.binding.tabs.getTabAt(1)!!.select()
        waitFor { rows.firstOrNull()?.name == "Carla" }
        assertTrue(rows[0].detail.startsWith("↙ Missed"))
        home.binding.tabs.getTabAt(0)!!.select()

        waitFor { rows.size == 1 }
        server.setPresence("301", "dnd"); server.setPresence(ext, "away")
        // Advancing 20 s fires the presence poll, which refreshes both the colleague's state and
        // this user's status button.
        ShadowLooper.idleMainLooper(20, SECONDS)
        waitFor { rows[0].state == "dnd" && home.binding.presenceButton.text.toString() == "Away" }
    }

    @Test
    fun statusDialogPublishesAndKeepsTheOldStatusOffline() {
        val ext = enrol()
        server.setPresence(ext, "dnd")
        launch()
        waitFor { PresenceStatus.loadStatusState(app) == "dnd" } // Home's own fetch on start has landed
        fun choose(id: Int, note: String) {
            home.binding.presenceButton.performClick(); idle()
            val d = dialog()
            // Radio id 3 publishes busy and id 2 publishes away, as the waits below show.
            d.findViewById<RadioGroup>(R.id.input)!!.check(id)
            d.findViewById<TextView>(R.id.dialView)!!.setText(note)
            d.getButton(BUTTON_POSITIVE).performClick(); idle()
        }
        choose(3, "In a meeting")
        waitFor { server.presenceOf(ext) == ("busy" to "In a meeting") }
        assertEquals("Busy", home.binding.presenceButton.text.toString())
        // With the server gone, the next publish fails.
        server.stop()
        choose(2, "")
        // "away" is saved at once; the failed publish then puts the old status back and says so.
        waitFor { PresenceStatus.loadStatusState(app) == "busy" }
        assertEquals(app.getString(R.string.presence_offline), ShadowToast.getTextOfLatestToast())
        assertEquals("Busy", home.binding.presenceButton.text.toString())
    }

    @Test
    fun sharingContactsUploadsResyncsAndStopsWhenRevoked() {
        Robolectric.setupContentProvider(PhoneBook::class.java, "com.android.contacts")
        enrol()
        launch()
        menu(1)
        // The permission is granted between opening the dialog and confirming it, so the confirm
        // step finds it granted.
        shadowOf(app).grantPermissions(READ_CONTACTS)
        press(BUTTON_POSITIVE)
        waitFor { server.storedContacts(code).map { it.getString("name") } == listOf("Dana Doe", "Eve") }
        // Counts the contact uploads the server has received.
        val uploads = { server.received.count { it.action == "contacts" } }
        assertEquals(1, uploads())
        menu(1)
        // With sharing already on, the dialog's negative button uploads again instead of turning
        // sharing off.
        press(BUTTON_NEGATIVE)
        waitFor { uploads() == 2 }
        home.binding.searchInput.setText("dana")
        assertEquals(listOf("555 0101"), rows.map { it.number })

        shadowOf(app).denyPermissions(READ_CONTACTS)
        // A revoked permission is noticed on resume: a toast appears, sharing turns off and the
        // server's copy is emptied.
        controller.pause().resume(); idle()
        assertEquals(app.getString(R.string.contacts_revoked), ShadowToast.getTextOfLatestToast())
        assertEquals(false, app.getSharedPreferences("mirafen.phonecontacts", 0).getBoolean("enabled", true))
        waitFor { server.storedContacts(code).isEmpty() }
    }

    @Test
    fun menuSharesAboutAndSignsOut() {
        enrol()
        // A nonzero check stamp in the licence preferences, which sign-out must clear.
        app.getSharedPreferences("mirafen.licence", 0).edit().putLong("checked_at", 1).commit()
        launch()
        val menu = home.binding.toolbar.menu
        // The menu order for an enrolled account, which differs from the plain SIP one.
        assertEquals(listOf(1, 7, 4, 2, 3), (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals("About Mirafen 1.0.21", menu.findItem(3).title.toString())
        menu(7)
        // Confirming item 7 opens a chooser that wraps the share text.
        press(BUTTON_POSITIVE)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(app.getString(R.string.share_with_father_text), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        menu(2)
        // Item 2 signs out: the account and the licence preferences are cleared, onboarding starts
        // and the home screen finishes.
        press(BUTTON_POSITIVE)
        assertNull(loadAccount(app))
        assertTrue(app.getSharedPreferences("mirafen.licence", 0).all.isEmpty())
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }
}
