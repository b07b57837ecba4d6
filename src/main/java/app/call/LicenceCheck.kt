package app.call

import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.enrollment.LicenceException
import com.mirafen.enrol.OnboardingActivity
import com.mirafen.sip.SipService
import com.mirafen.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkLicence(
    activity: HomeActivity,
    licence: String,
) {
    val result =
        withContext(Dispatchers.IO) {
            LicenceFetch(activity, licence)
        }
    // Only a LicenceException signs the user out. Any other failure leaves the stored licence
    // state unchanged.
    result
        .onSuccess {
            // Records when the licence last passed the check.
            activity.getSharedPreferences("mirafen.licence", Context.MODE_PRIVATE)
                .edit()
                .putLong("checked_at", System.currentTimeMillis())
                .apply()
        }.onFailure { error ->
            if (error is LicenceException) {
                activity.getSharedPreferences("mirafen.licence", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("ok", false)
                    .apply()
                Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                // The SIP service is stopped before onboarding opens, and finish removes this
                // screen from the back stack.
                SipService.stop(activity)
                activity.startActivity(
                    Intent(
                        activity,
                        OnboardingActivity::class.java,
                    ),
                )
                activity.finish()
            }
        }
}

/**
 * The licence check run by [checkLicence] on the IO dispatcher: [HomeSessionCoroutine] never
 * suspends, so it runs in place and wraps the outcome of `LicenceService.validate` in a Result.
 */
@Suppress("UNCHECKED_CAST", "FunctionName")
internal fun LicenceFetch(activity: HomeActivity, licence: String): Result<Any?> =
    HomeSessionCoroutine(activity, licence, null).invoke(null, null) as Result<Any?>

/** Boxes the outcome that the Java licence coroutines build (a value, or createFailure's failure). */
@JvmName("resultOf")
fun resultOf(outcome: Result<Any?>): Any = outcome
