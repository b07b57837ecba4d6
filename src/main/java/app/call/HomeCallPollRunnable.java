/*
 * Runs on the activity's handler and re-posts itself with postDelayed, so one post starts a
 * repeating loop. Mode 0 stops re-posting as soon as getCurrentCall() yields null. The other mode
 * launches a HomePollCoroutine and always re-posts.
 */
package app.call;

import com.mirafen.sip.LinphoneManager;
import com.mirafen.ui.HomeActivity;

import org.linphone.core.Call;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

// Mode 0 refreshes the current call every second while there is one;
// any other mode launches a home poll every 20 seconds.
public final class HomeCallPollRunnable implements Runnable {
    public final int mode;
    public final HomeActivity activity;

    public HomeCallPollRunnable(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                Call call = LinphoneManager.INSTANCE.getCurrentCall().getValue();
                if (call != null) {
                    activity.updateCurrentCall(call);
                    // Posting this same instance keeps the refresh going every 1000 ms; with no
                    // call, nothing is posted and the loop ends.
                    activity.handler.postDelayed(this, 1000L);
                }
                return;
            }
            default: {
                // The coroutine runs in the activity's lifecycle scope; the re-post below happens
                // at once, not after the coroutine finishes.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new HomePollCoroutine(activity));
                activity.handler.postDelayed(this, 20000L);
                return;
            }
        }
    }
}
