/*
 * Returns one of two values depending on kind: for KIND_ACCOUNT, whether the stored account is
 * plain SIP (false when none loads); for any other kind, the BottomSheetBehavior attached to the
 * home screen's dialpadSheet. host must be a CallActivity or HomeActivity to match, or the cast
 * throws.
 */
package app.call

import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.mirafen.ui.CallActivity
import com.mirafen.ui.HomeActivity
import androidx.appcompat.app.AppCompatActivity
import app.account.loadAccount
import com.google.android.material.bottomsheet.BottomSheetBehavior

class BottomSheetProvider(
    private val host: AppCompatActivity,
    private val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            KIND_ACCOUNT -> loadAccount(host as CallActivity)?.isPlainSip == true
            else -> {
                val layoutParams = (host as HomeActivity).binding.dialpadSheet.layoutParams
                require(layoutParams is CoordinatorLayout.LayoutParams) { "The view is not a child of CoordinatorLayout" }
                layoutParams.behavior as? BottomSheetBehavior<*>
                    ?: throw IllegalArgumentException("The view is not associated with BottomSheetBehavior")
            }
        }
    }

    companion object {
        const val KIND_ACCOUNT = 0
    }
}
