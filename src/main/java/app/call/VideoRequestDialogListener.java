/*
 * A dialog click listener whose action, fixed at construction, calls acceptVideo for 0 and
 * declineVideo for any other value. The button argument is ignored, so only the stored action
 * decides the outcome.
 */
package app.call;

import android.content.DialogInterface;

import com.mirafen.sip.LinphoneManager;

// Accepts (mode 0) or declines the remote's video request.
public final class VideoRequestDialogListener implements DialogInterface.OnClickListener {
    public final int action;

    public VideoRequestDialogListener(int action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        switch (action) {
            case 0: {
                LinphoneManager.INSTANCE.acceptVideo();
                return;
            }
            default: {
                LinphoneManager.INSTANCE.declineVideo();
            }
        }
    }
}
