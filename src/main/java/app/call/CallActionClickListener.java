/*
 * Maps an integer action code, fixed at construction, to one LinphoneManager call on each tap.
 * Codes 0 and 1 answer the current call, passing false or true as answer's second argument. Codes
 * 2, 3 and 4 each call hangUp(null), and any other code toggles the camera. The answer codes read
 * getCurrentCall() at tap time, so a tap with no current call has no effect.
 */
package app.call;

import android.view.View;

import com.mirafen.sip.LinphoneManager;

import org.linphone.core.Call;

// Routes the answer, hang-up and camera-toggle taps of the call, home
// and meeting screens to LinphoneManager.
public final class CallActionClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor, so an instance always runs the same branch; for example, new
     * CallActionClickListener(2) always hangs up.
     */
    public final int action;

    public CallActionClickListener(int action) {
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                LinphoneManager manager = LinphoneManager.INSTANCE;
                // Read on every tap rather than cached; a null value makes the tap do nothing.
                Call call = manager.getCurrentCall().getValue();
                if (call != null) {
                    manager.answer(call, false);
                    return;
                }
                return;
            }
            case 1: {
                LinphoneManager manager = LinphoneManager.INSTANCE;
                Call call = manager.getCurrentCall().getValue();
                if (call != null) {
                    manager.answer(call, true);
                    return;
                }
                return;
            }
            case 2: {
                LinphoneManager.INSTANCE.hangUp(null);
                return;
            }
            case 3: {
                LinphoneManager.INSTANCE.hangUp(null);
                return;
            }
            case 4: {
                LinphoneManager.INSTANCE.hangUp(null);
                return;
            }
            default: {
                // Any code outside 0 to 4, such as 5 or -1, lands here.
                LinphoneManager.INSTANCE.toggleCamera();
            }
        }
    }
}
