package app.call;

import com.mirafen.ui.CallActivity;

// Lets the call screen show over the lock screen and turn the screen on.
public abstract class CallScreenWakeUtil {
    /**
     * These Activity setters exist only from API level 27 onward.
     */
    public static void showOverLockScreen(CallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(CallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
