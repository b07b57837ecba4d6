package tasks

import com.mirafen.ui.VoicemailActivity

/**
 * The playback progress tick: while a message plays, shows its progress (0-100) on its row and
 * posts itself again. stopPlayback removes it from the activity's handler.
 */
class PlaybackProgressTick(val activity: VoicemailActivity) : Runnable {
    override fun run() {
        val player = activity.mediaPlayer ?: return
        val duration = player.duration
        val progress = if (duration > 0) (player.currentPosition * 100L / duration).toInt() else 0
        activity.adapter.setSelectedId(activity.playbackPosition, progress)
        activity.handler.postDelayed(this, TICK_MS)
    }

    private companion object {
        const val TICK_MS = 250L
    }
}
