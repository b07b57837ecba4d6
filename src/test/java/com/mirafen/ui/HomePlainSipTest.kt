/*
 * Checks the home screen for a plain SIP account. In this mode the presence, voicemail, recents
 * and tab views are hidden, and the list is built from calls made on the device and named through
 * the phone book.
 */
package com.mirafen.ui

import testsupport.waitFor
import android.Manifest.permission.READ_CONTACTS
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.mirafen.R
import com.mirafen.sip.LinphoneManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.linphone.core.FarEnd
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomePlainSipTest : HomeTest() {
    @Test
    fun plainSipHomeListsRecordedCallsAndDropsPhoneContacts() {
        // Phone contacts come from a PhoneBook provider on the contacts authority; read permission
        // and sharing are both on before launch.
        Robolectric.setupContentProvider(PhoneBook::class.java, "com.android.contacts")
        shadowOf(app).grantPermissions(READ_CONTACTS)
        app.getSharedPreferences("mirafen.phonecontacts", 0).edit().putBoolean("enabled", true).commit()
        plainSip()
        launch()
        val b = home.binding
        assertEquals("100@pbx.test", b.accountText.text.toString())
        assertEquals(List(4) { View.GONE }, listOf(b.presenceButton, b.voicemailButton, b.recentsButton, b.tabs).map { it.visibility })
        assertEquals(app.getString(R.string.dialer_first_call_prompt), b.emptyText.text.toString())
        val menu = b.toolbar.menu
        // Menu item ids in display order for this kind of account.
        assertEquals(listOf(1, 4, 5, 6, 2, 3), (0 until menu.size()).map { menu.getItem(it).itemId })
        FarEnd.refuseRegistration(); idle()
        assertEquals("Registration failed" to View.VISIBLE, b.statusText.text.toString() to b.statusText.visibility)
        assertEquals(0xFFC62828.toInt(), (b.statusDot.background as GradientDrawable).color!!.defaultColor)

        dial("5550101"); FarEnd.hangUp(LinphoneManager.currentCall.value!!)
        dial("200"); FarEnd.hangUp(LinphoneManager.currentCall.value!!); idle()
        // Rows are newest first; a number found in the phone book shows the contact's name
        // instead.
        assertEquals(listOf("200", "Dana Doe"), rows.map { it.name })
        // Cuts off whatever follows the last Outgoing so only the stable prefix is compared; a
        // matched contact's detail starts with its number.
        assertEquals(listOf("Outgoing", "5550101 · Outgoing"), rows.map { it.detail.substringBeforeLast("Outgoing") + "Outgoing" })

        // Waits for the contacts cache to exist so the test can then see it deleted.
        waitFor { app.getSharedPreferences("mirafen.phonecontacts", 0).contains("json") }
        menu(1)
        press(BUTTON_NEGATIVE)
        val prefs = app.getSharedPreferences("mirafen.phonecontacts", 0)
        // Refusing in item 1's dialog turns phone contacts off and drops the cache.
        assertEquals(false to false, prefs.getBoolean("enabled", true) to prefs.contains("json"))
    }
}
