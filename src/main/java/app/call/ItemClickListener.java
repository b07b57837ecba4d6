/*
 * A single click listener class serving two screens; the action code fixed at construction chooses
 * the behaviour. For presence rows it forwards the entry to ContactsAdapter's primary or secondary
 * callback. For onboarding rows it opens the matching system settings screen for battery or
 * full-screen-intent access. For other onboarding rows it requests the runtime permission and
 * records an asked flag in preferences, so a later tap can offer a settings dialog once Android no
 * longer prompts.
 */
package app.call;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.mirafen.R;
import com.mirafen.enrol.OnboardingActivity;
import androidx.activity.result.ActivityResultLauncher;
import app.calls.CallEntry;
import onboarding.Permission;

// Modes 0 and 1 forward a presence row's tap to the adapter's handlers;
// any other mode handles a tap on an onboarding permission row.
public final class ItemClickListener implements View.OnClickListener {
    /**
     * 0 and 1 select the ContactsAdapter callbacks; every other value, not only 2, selects the
     * onboarding branch.
     */
    public final int action;
    public final Object target;
    public final Object payload;

    /**
     * Target and payload are cast per mode: ContactsAdapter and CallEntry for 0 and 1,
     * OnboardingActivity and Permission otherwise; a mismatch throws ClassCastException.
     */
    public ItemClickListener(Object target, int action, Object payload) {
        this.action = action;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(View view) {
        Object payload = this.payload;
        Object target = this.target;
        switch (action) {
            case 0:
                ((ContactsAdapter) target).getOnPrimaryClick().invoke((CallEntry) payload);
                return;
            case 1:
                ((ContactsAdapter) target).getOnSecondaryClick().invoke((CallEntry) payload);
                return;
            default:
                OnboardingActivity activity = (OnboardingActivity) target;
                Permission permission = (Permission) payload;
                // Battery and full-screen-intent access are granted on a settings screen.
                ActivityResultLauncher<Object> launcher = activity.getSettingsLauncher();
                // Both settings intents go through settingsLauncher with a package: URI for this
                // app, so the screen opens on this app's entry.
                if (permission == Permission.BATTERY) {
                    launcher.launch(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName())));
                } else if (permission == Permission.FULL_SCREEN_INTENT) {
                    launcher.launch(new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:" + activity.getPackageName())));
                } else {
                    // The name is both the permission requested and part of the asked.<name>
                    // preferences key. The flag is needed because
                    // shouldShowRequestPermissionRationale is also false before the first request,
                    // so it alone cannot tell a fresh permission from one Android will not prompt
                    // for.
                    String b = permission.getPermissionName();
                    // A permission with no name has nothing to request, so the tap does nothing.
                    if (b != null) {
                        // Asked before and no rationale allowed: the system will not prompt again.
                        if (activity.getSharedPreferences("mirafen.onboarding", 0).getBoolean("asked.".concat(b), false) && !activity.shouldShowRequestPermissionRationale(b)) {
                            // The positive button hands off to DialogClickHandler; the
                            // negative button has no listener and just dismisses.
                            String string = activity.getString(permission.summaryRes);
                            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
                            dialog.setTitle(permission.titleRes);
                            dialog.setMessage(string + "\n\nAndroid will not ask again, so this one has to be switched on in settings.");
                            dialog.setPositiveButton(R.string.open_settings, new DialogClickHandler(activity));
                            dialog.setNegativeButton(R.string.btn_cancel, null);
                            dialog.show();
                        } else {
                            // The asked flag is saved before the request, so after a denial
                            // without rationale the next tap shows the settings dialog instead.
                            activity.getSharedPreferences("mirafen.onboarding", 0).edit().putBoolean("asked.".concat(b), true).apply();
                            // The answer arrives in the activity's permissionLauncher callback;
                            // this listener does not wait for it.
                            activity.getPermissionLauncher().launch(b);
                        }
                    }
                }
        }
    }
}
