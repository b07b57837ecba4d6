/*
 * Polls done for work finishing on other threads, sleeping 10 ms and idling the main looper
 * between checks; throws IllegalStateException once the deadline passes.
 */
package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [done] holds, for work that runs on IO threads; fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
