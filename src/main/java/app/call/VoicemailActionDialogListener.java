package app.call;

import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.calls.VoiceMessage;
import com.mirafen.ui.VoicemailActivity;
import com.mirafen.R;

// Mode 0 handles the row action chooser: the first entry toggles the read
// state, any other asks to confirm deletion. Mode 1 deletes after that confirm.
public final class VoicemailActionDialogListener implements DialogInterface.OnClickListener {
    public final int which;
    public final VoiceMessage item;
    public final VoicemailActivity activity;

    public VoicemailActionDialogListener(int which, VoiceMessage item, VoicemailActivity activity) {
        this.which = which;
        this.item = item;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        VoicemailActivity activity = this.activity;
        VoiceMessage item = this.item;
        switch (this.which) {
            case 0: {
                if (button == 0) {
                    boolean isNew = item.isNew();
                    // New items are marked read and others unread; VoicemailListUpdate gets mode 1
                    // or 0 to match.
                    if (isNew) {
                        activity.applyAction(item, "read", new VoicemailListUpdate(1, item, activity));
                    } else {
                        activity.applyAction(item, "unread", new VoicemailListUpdate(0, item, activity));
                    }
                } else {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage(R.string.voicemail_delete_confirm);
                    Integer cancel = 2131689530;
                    builder.setNegativeButton(cancel.intValue(), null);
                    Integer delete = 2131689841;
                    // Confirming reuses this class in mode 1, so deletion runs only after a second
                    // tap.
                    builder.setPositiveButton(delete.intValue(), new VoicemailActionDialogListener(1, item, activity));
                    builder.show();
                }
                return;
            }
            default: {
                // When this item's id matches playbackPosition, its playback is stopped first,
                // before the delete is sent.
                if (item.getId() == activity.getPlaybackPosition()) {
                    activity.stopPlayback();
                }
                // Mode 2 of VoicemailListUpdate goes with the delete action.
                activity.applyAction(item, "delete", new VoicemailListUpdate(2, item, activity));
            }
        }
    }
}
