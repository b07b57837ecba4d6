/*
 * Checks the launcher entry point: the package's launch intent targets HomeActivity, and
 * HomeActivity, started with no stored account, hands over to onboarding.
 */
package com.mirafen

import android.app.Activity
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.mirafen.enrol.OnboardingActivity
import com.mirafen.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensHomeWhichHandsOverToOnboardingWithoutAccount() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        Robolectric.buildActivity(type, launch).setup()
        // Idling runs any work HomeActivity queued during setup, so an activity start it posted
        // rather than made directly is recorded before nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
