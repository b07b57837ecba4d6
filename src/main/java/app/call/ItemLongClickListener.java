/*
 * Binds one VoicemailAdapter and one VoiceMessage at construction, and on a long press passes that
 * message to the function that getOnLongPress() returns.
 */
package app.call;

import android.view.View;

import app.calls.VoiceMessage;

// Forwards a long-pressed voicemail row to the adapter's long-press handler.
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final VoicemailAdapter listController;
    public final VoiceMessage voicemailItem;

    public ItemLongClickListener(VoicemailAdapter listController, VoiceMessage voicemailItem) {
        this.listController = listController;
        this.voicemailItem = voicemailItem;
    }

    @Override
    public boolean onLongClick(android.view.View view) {
        listController.getOnLongPress().invoke(voicemailItem);
        // Returning true marks the long press as consumed, so no click is sent after it.
        return true;
    }
}
