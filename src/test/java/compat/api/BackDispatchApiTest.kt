/*
 * Checks that a callback registered through BackDispatchApi.registerCallback is the one a back
 * gesture reaches, even though a PRIORITY_DEFAULT callback is registered after it. The gesture is
 * simulated by invoking the top callback of the view root's dispatcher, and calls records which
 * callback ran.
 */
package compat.api

import android.app.Activity
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class BackDispatchApiTest {
    @Test
    fun registeredCallbackTakesBackAheadOfDefaultOnes() {
        // Turned on before the activity is built, so that its dispatcher uses registered
        // callbacks.
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val calls = mutableListOf<String>()
        BackDispatchApi.registerCallback(activity.onBackInvokedDispatcher, OnBackInvokedCallback { calls += "overlay" })
        // Registered later at default priority, which would sit on top if registerCallback had
        // used the same priority.
        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { calls += "default" }

        // The system hands a back gesture to the window's top callback.
        activity.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback.onBackInvoked()
        assertEquals(listOf("overlay"), calls)
    }
}
