/*
 * Callback for the meeting screen, with a mode fixed at construction. Mode 0 receives a Call: null
 * shows a short toast and finishes the activity, and otherwise the call is passed on with its own
 * current state. Any other mode receives a Call.State and pairs it with LinphoneManager's current
 * call, doing nothing if there is none. Both modes return Unit.
 */
package app.call;

import android.widget.Toast;

import com.mirafen.sip.LinphoneManager;
import com.mirafen.ui.MeetingActivity;

import org.linphone.core.Call;

// Updates the meeting screen on call or call-state changes; finishes it when the call is gone.
public final class MeetingCallStateHandler implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int mode;
    public final MeetingActivity activity;

    public MeetingCallStateHandler(MeetingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        MeetingActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                Call call = (Call) obj;
                if (call == null) {
                    // A duration of 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(activity, 2131689617, 0).show();
                    activity.finish();
                } else {
                    activity.onCallStateChanged(call, call.getState());
                }
                return unit;
            }
            default: {
                Call.State state = (Call.State) obj;
                // The state arrives without its call, so the call is looked up here; a null
                // current call drops the update.
                Call call = LinphoneManager.INSTANCE.getCurrentCall().getValue();
                if (call != null) {
                    activity.onCallStateChanged(call, state);
                }
                return unit;
            }
        }
    }
}
