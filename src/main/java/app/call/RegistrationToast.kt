/*
 * Runs the registration check on the IO dispatcher, then toasts whether registration was restored
 * or is missing.
 */
package app.call

import android.content.Context
import android.widget.Toast
import com.mirafen.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showRegistrationToast(
    silent: Boolean,
    context: Context,
) {
    val registered = withContext(Dispatchers.IO) { checkRegistration(context) }
    // The check still runs when silent is set. Only the toast is skipped.
    if (silent) return
    Toast.makeText(
        context,
        if (registered) R.string.registration_restored else R.string.registration_missing,
        Toast.LENGTH_LONG,
    ).show()
}
