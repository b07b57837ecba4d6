/*
 * Checks two things in the activity-result types. First, ActivityResult and IntentSenderRequest
 * keep every field through a Parcel. Second, RegistryLifecycleObserver ties a registry key to a
 * lifecycle: on start it registers the callback and delivers waiting results, on stop it drops the
 * callback, and on destroy it clears the key's pending result.
 */
package app.launch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import result.ResultRegistry

@RunWith(RobolectricTestRunner::class)
class ActivityResultTest {
    /**
     * Writes the value and reads it back from position 0. The class loader lets the reader resolve
     * these app classes.
     */
    private fun <T : Parcelable> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(value, 0)
        parcel.setDataPosition(0)
        @Suppress("DEPRECATION")
        return parcel.readParcelable<T>(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun resultsAndRequestsSurviveAParcel() {
        val result = roundTrip(ActivityResult(Intent("picked").putExtra("n", 3), Activity.RESULT_OK))
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("picked", result.data!!.action)
        assertEquals(3, result.data!!.getIntExtra("n", 0))
        // A null data intent must come back as null, not as an empty Intent.
        assertNull(roundTrip(ActivityResult(null, Activity.RESULT_CANCELED)).data)

        val sender = IntentSender(Binder())
        val request = roundTrip(IntentSenderRequest(sender, Intent("fill"), 4, 6))
        assertEquals(sender, request.intentSender)
        assertEquals("fill", request.fillInIntent!!.action)
        assertEquals(4 to 6, request.flagsMask to request.flagsValues)
    }

    @Test
    fun observerDeliversOnStartForgetsOnStopUnregistersOnDestroy() {
        val registry = ResultRegistry()
        val delivered = mutableListOf<Any?>()
        val contract = object : ActivityResultContract<Unit, String>() {
            override fun createIntent(context: Context, input: Unit) = Intent()
            override fun parseResult(resultCode: Int, intent: Intent?) = "$resultCode ${intent?.action}"
        }
        val controller = Robolectric.buildActivity(ComponentActivity::class.java)
        controller.get().lifecycle.addObserver(
            RegistryLifecycleObserver(registry, "key", ActivityResultCallback { delivered += it }, contract)
        )
        // Both kinds of pending result are queued before the activity starts: one already parsed,
        // and one raw that the contract still has to parse.
        registry.parsedPendingResults["key"] = "parsed"
        registry.pendingResults.putParcelable("key", ActivityResult(Intent("picked"), Activity.RESULT_OK))

        controller.setup()
        // Order traced: the parsed value comes first, then the raw result, which the contract
        // turns into resultCode -1 (RESULT_OK) plus the action, giving "-1 picked".
        assertEquals(listOf("parsed", "-1 picked"), delivered)
        assertSame(contract, registry.keyToCallback["key"]!!.contract)
        assertTrue(registry.parsedPendingResults.isEmpty() && registry.pendingResults.isEmpty)

        controller.pause().stop()
        assertFalse(registry.keyToCallback.containsKey("key"))
        // Queued after stop, when no callback is registered, so it stays pending. Destroy must
        // discard it without delivering it, which leaves two deliveries.
        registry.pendingResults.putParcelable("key", ActivityResult(null, Activity.RESULT_CANCELED))
        controller.destroy()
        assertFalse(registry.pendingResults.containsKey("key"))
        assertEquals(2, delivered.size)
    }
}
