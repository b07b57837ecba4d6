/*
 * Registered as a MediaPlayer completion listener. When a clip plays to its end it calls the
 * activity's stopPlayback, the same routine VoicemailActionDialogListener calls before deleting
 * the voicemail that is playing.
 */
package app.call;

import android.media.MediaPlayer;

import com.mirafen.ui.VoicemailActivity;

// Stops voicemail playback when the clip finishes.
public final class VoicemailPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VoicemailActivity activity;

    public VoicemailPlaybackCompletionListener(VoicemailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        activity.stopPlayback();
    }
}
