/*
 * Shares state with VoicemailActivity: playbackPosition names the message meant to play,
 * mediaPlayer receives the started player, and stopRunnable is posted to its handler. Only the
 * download runs on IO.
 */
package app.call

import android.media.MediaPlayer
import android.widget.Toast
import app.calls.VoiceMessage
import app.enrollment.ApiClient
import com.mirafen.R
import com.mirafen.ui.VoicemailActivity
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plays one voicemail: its audio is downloaded (on IO) to the cache file vm-<id>.wav unless it is
 * there already, then played with MediaPlayer while the progress tick runs. Completion stops
 * playback (VoicemailPlaybackCompletionListener).
 */
class PlayVoicemailCoroutine(
    val activity: VoicemailActivity,
    val voicemail: VoiceMessage,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val file = File(activity.cacheDir, "vm-" + voicemail.id + ".wav")
        // file.exists() short-circuits, so a cached message never reaches the network; a thrown
        // download error counts as not downloaded.
        val downloaded = file.exists() || withContext(Dispatchers.IO) {
            runCatching { ApiClient.downloadVoicemail(activity, voicemail.id, file) }.isSuccess
        }
        // Stopped, or another message chosen, while the audio was downloading.
        if (activity.playbackPosition != voicemail.id) return
        // start runs on the caller's dispatcher, and prepare() inside it blocks while the file is
        // read.
        val player = if (downloaded) runCatching { start(file) }.getOrNull() else null
        if (player == null) {
            activity.stopPlayback()
            Toast.makeText(activity, R.string.voicemail_play_error, Toast.LENGTH_LONG).show()
            return
        }
        // The player is handed over only after start succeeded, so no half-prepared player is
        // stored here.
        activity.mediaPlayer = player
        activity.handler.post(activity.stopRunnable)
    }

    private fun start(file: File): MediaPlayer {
        val player = MediaPlayer()
        try {
            player.setDataSource(file.path)
            player.setOnCompletionListener(VoicemailPlaybackCompletionListener(activity))
            player.prepare()
            player.start()
        } catch (e: Exception) {
            // Released before rethrowing, so a failed prepare or start does not leave the player's
            // resources held.
            player.release()
            throw e
        }
        return player
    }
}
