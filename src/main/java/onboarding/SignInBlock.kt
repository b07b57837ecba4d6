package onboarding

import app.calls.SipAccount
import app.enrollment.ApiClient.redeemCode
import app.enrollment.EnrollLink
import com.mirafen.enrol.OnboardingActivity

/** Redeems the sign-in code (blocking; called on the IO dispatcher). */
fun signInBlock(activity: OnboardingActivity, link: EnrollLink, pin: String?): Result<SipAccount> =
    runCatching { redeemCode(activity, link, pin) }
