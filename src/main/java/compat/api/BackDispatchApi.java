/*
 * Static pass-through helpers. One casts any object to a back-invocation callback, one registers
 * such a callback at overlay priority, and one builds vibration attributes for ringtone usage.
 */
package compat.api;

import android.os.VibrationAttributes;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackDispatchApi {

    /**
     * The cast is unchecked, so an object of another type throws ClassCastException here rather
     * than at registration.
     */
    public static OnBackInvokedCallback asCallback(Object callback) {
        return (OnBackInvokedCallback) callback;
    }

    public static void registerCallback(OnBackInvokedDispatcher dispatcher,
                                        OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback);
    }

    public static VibrationAttributes createVibration() {
        return VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE);
    }
}
