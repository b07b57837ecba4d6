package app.call

import android.content.Context
import app.enrollment.ApiClient

/**
 * Returns whether ApiClient.register completed without throwing. Any exception yields false.
 */
internal fun checkRegistration(context: Context): Boolean {
    return try {
        ApiClient.register(context)
        true
    } catch (e: Exception) {
        false
    }
}
