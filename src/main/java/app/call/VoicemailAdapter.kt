/*
 * Binds voice messages to call-log rows and forwards play/pause, call and long-press taps to the
 * three constructor callbacks. The adapter keeps only the selected message id and its progress.
 * setSelectedId updates both and repaints the affected rows. onBindViewHolder reads them to give
 * that one row the pause icon and a progress bar.
 */
package app.call

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.calls.VoiceMessage
import com.mirafen.R
import ui.binding.CallLogItemBinding

/**
 * Voicemail list adapter. Each row shows the caller, when the message arrived
 * and its length, plus inline playback state for the message being played.
 */
class VoicemailAdapter(
    private val onPlayPause: (VoiceMessage) -> Unit,
    private val onCall: (VoiceMessage) -> Unit,
    val onLongPress: (VoiceMessage) -> Unit,
) : RecyclerView.Adapter<VoicemailViewHolder>() {
    /**
     * Assigning a new list does not notify the RecyclerView by itself. findPositionById resolves
     * positions against whatever list is current.
     */
    var items: List<VoiceMessage> = emptyList()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoicemailViewHolder =
        VoicemailViewHolder(
            CallLogItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            ),
        )

    override fun onBindViewHolder(holder: VoicemailViewHolder, position: Int) {
        val item = items[position]
        val b = holder.binding

        val ctx = holder.itemView.resources

        // Falls back from the caller name to the number, then to a generic unknown-caller text,
        // because each ifEmpty fires only on an empty string.
        b.name.text =
            item.fromName
                .ifEmpty { item.from }
                .ifEmpty { ctx.getString(R.string.call_log_unknown_caller) }
        val isUnread = item.isNew
        b.name.setTypeface(null, if (isUnread) Typeface.BOLD else Typeface.NORMAL)
        val dotVisible = if (isUnread) View.VISIBLE else View.GONE
        b.newDot.visibility = dotVisible
        if (isUnread) {
            // Urgent unread messages get a red dot and other unread messages a blue one. Read rows
            // only hide the dot and leave its background as it was.
            val dot =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (item.urgent) RED else BLUE)
                }
            b.newDot.background = dot
        }

        // Subtitle: received date · duration. The number is only added in
        // front when a caller name is already shown as the headline.
        val whenText = if (item.receivedAt > 0) {
            // receivedAt is treated as seconds and scaled to milliseconds. Zero or negative values
            // show the unknown-date text instead.
            DateUtils.getRelativeTimeSpanString(
                item.receivedAt * 1_000L,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
            ).toString()
        } else {
            ctx.getString(R.string.call_log_unknown_date)
        }
        // Seconds become minutes:seconds, e.g. 125 gives 2:05. Minutes are not capped, so 3725
        // gives 62:05.
        val duration = String.format("%d:%02d", item.duration / 60, item.duration % 60)
        val subtitleParts = mutableListOf(whenText, duration)
        // With a name as the headline the number leads, as in number · 5 minutes ago · 0:42. With
        // only a number, it is already the headline and is not repeated.
        if (item.fromName.isNotEmpty() && item.from.isNotEmpty()) {
            subtitleParts.add(0, item.from)
        }
        b.details.text = subtitleParts.joinToString(" · ")

        // Non-playing rows are explicitly reset to the play icon and a hidden bar, because holders
        // are recycled between rows.
        val isThisPlaying = item.id == selectedId
        val icon: Int =
            if (isThisPlaying) {
                R.drawable.icon_pause
            } else {
                R.drawable.icon_play
            }
        b.playButton.setImageResource(icon)
        b.playButton.contentDescription =
            ctx.getString(
                if (isThisPlaying) {
                    R.string.voicemail_pause
                } else {
                    R.string.voicemail_play
                },
            )
        var showProgress =
            if (isThisPlaying) {
                View.VISIBLE
            } else {
                View.GONE
            }
        b.progress.visibility = showProgress
        // Progress is written only on the playing row. Hidden bars keep their previous value.
        if (isThisPlaying) b.progress.progress = progress

        b.playButton.setOnClickListener { onPlayPause(item) }
        // The call button is hidden when there is no number to call, though its listener is still
        // set.
        val callAffordance =
            if (item.from.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        b.callButton.visibility = callAffordance
        b.callButton.setOnClickListener { onCall(item) }
        b.row.setOnLongClickListener {
            onLongPress(item)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    companion object {
        /**
         * The dot colours are parsed once and shared by every adapter instance.
         */
        private val BLUE: Int = Color.parseColor("#1565C0")
        private val RED: Int = Color.parseColor("#C62828")
    }

    /** Id of the message whose playback state is shown, and its progress. */
    private var selectedId: Long = 0L
    private var progress: Int = 0

    /**
     * Shows playback state on the row with [id] and repaints the row that
     * was selected before, if it was another one.
     */
    fun setSelectedId(
        id: Long,
        progressValue: Int,
    ) {
        // The old id is kept so its row can be repainted back to the play state.
        val previous = selectedId
        selectedId = id
        progress = progressValue

        // When only progress changes for the same id, a single row is refreshed instead of two.
        if (previous != id) {
            findPositionById(previous)?.let { notifyItemChanged(it) }
        }
        findPositionById(id)?.let { notifyItemChanged(it) }
    }

    /**
     * Linear search by id. It returns null when the id is not in the current items, and then no
     * notification is sent.
     */
    private fun findPositionById(id: Long): Int? = items.indexOfFirst { it.id == id }.takeIf { it >= 0 }
}
