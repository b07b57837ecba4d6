/*
 * A dialog button listener that opens this app's details page in system settings. It launches
 * through the activity's settingsLauncher, so the return arrives as that launcher's result.
 */
package app.call

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.mirafen.enrol.OnboardingActivity

/**
 * The "Open settings" button of a permission Android will not ask for again: opens this
 * app's page in the system settings. The steps refresh on return.
 */
class DialogClickHandler(val activity: OnboardingActivity) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.settingsLauncher.launch(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)),
        )
    }
}
