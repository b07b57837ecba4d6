package onboarding

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.mirafen.enrol.OnboardingActivity

/**
 * Handles results for the onboarding screen: [kind] 0 and 1 refresh the step states, any other
 * kind signs in with the text returned by the scanner.
 */
class ActivityResultHandler(
    val activity: OnboardingActivity,
    val kind: Int,
) : ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 must deliver a Boolean, and any other type throws ClassCastException
                // here.
                result as Boolean
                activity.refreshStepStates()
            }
            1 -> {
                result as ActivityResult
                activity.refreshStepStates()
            }
            else -> {
                result as ActivityResult
                // With no returned intent or no extra, this returns without signing in.
                val scanned = result.data?.getStringExtra("com.mirafen.SCANNED_TEXT")
                if (scanned != null) {
                    activity.handleSignInLink(scanned, null)
                }
            }
        }
    }
}
