package onboarding

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.annotation.StringRes
import com.mirafen.R
import androidx.core.content.ContextCompat

/**
 * A permission or special access the app asks for, with the title and summary strings that
 * describe it.
 */
enum class Permission(@JvmField @StringRes val titleRes: Int, @JvmField @StringRes val summaryRes: Int) {

    MICROPHONE(R.string.onboarding_perm_micro, R.string.onboarding_perm_micro_summary),

    CAMERA(R.string.onboarding_perm_camera, R.string.onboarding_perm_camera_summary),

    NOTIFICATIONS(R.string.onboarding_perm_notif, R.string.onboarding_perm_notif_summary),

    FULL_SCREEN_INTENT(R.string.onboarding_perm_fullscreen, R.string.onboarding_perm_fullscreen_summary),

    BATTERY(R.string.onboarding_perm_battery, R.string.onboarding_perm_battery_summary);

    /**
     * The runtime permission to request, or null when there is none: [FULL_SCREEN_INTENT] and
     * [BATTERY] are not runtime permissions, and [NOTIFICATIONS] needs none below API 33.
     */
    fun getPermissionName(): String? = when (this) {
        MICROPHONE -> "android.permission.RECORD_AUDIO"
        CAMERA -> "android.permission.CAMERA"
        NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "android.permission.POST_NOTIFICATIONS" else null
        FULL_SCREEN_INTENT, BATTERY -> null
    }

    /**
     * Whether this permission or access is currently granted to [context]. A permission with no
     * runtime name counts as granted.
     */
    fun isGranted(context: Context): Boolean = when (this) {
        FULL_SCREEN_INTENT -> {
            // canUseFullScreenIntent exists only from API 34. Earlier releases need no grant, so
            // true is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
            } else {
                true
            }
        }
        BATTERY -> {
            // Granted here means the app is exempt from battery optimizations, not that a runtime
            // permission is held.
            context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName)
        }
        else -> {
            // A null name becomes true, so a permission with no runtime name counts as granted.
            // NOTIFICATIONS below API 33 takes this path.
            val name = getPermissionName() ?: true
            if (name is Boolean) {
                name
            } else {
                // Only MICROPHONE, CAMERA and NOTIFICATIONS on API 33 and above reach this runtime
                // check.
                ContextCompat.checkSelfPermission(context, name as String) == PackageManager.PERMISSION_GRANTED
            }
        }
    }

    companion object {

        /** Every permission, in declaration order. */
        val allPermissions: List<Permission> = values().toList()

        /** Whether every step is granted; the sign-in card shows only then. */
        fun allGranted(context: Context): Boolean = allPermissions.all { it.isGranted(context) }
    }
}
