/*
 * Binds MeetingRoom entries into caller row cards with a count badge, a tag line and two join
 * buttons. onCreateViewHolder inflates row_caller and requires eight child views, and
 * onBindViewHolder fills them from the entry plus the adapter's shared videoEnabled and maxCount
 * settings. Clicks go back to host through RowClickListener; items, videoEnabled and maxCount are
 * read on each bind, so changing them needs a rebind to show.
 */
package app.call

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.viewbinding.ViewBindings
import com.mirafen.R
import app.calls.MeetingRoom
import androidx.recyclerview.widget.RecyclerView
import ui.binding.CallerRowBinding
import com.google.android.material.card.MaterialCardView

/**
 * Adapter for caller rows. The count and blocked flag for each row come from roomCounts, keyed by
 * number, not from the entry itself.
 */
class CallerListAdapter(
    @JvmField val host: RoomJoinHandler,
    val roomCounts: (Any?) -> Pair<Int, Boolean>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val accentTint = 0x26C2703D.toInt()
        private val accentColor = "#C2703D".toColorInt()
        private val dividerColor = 0x33808080.toInt()
        private val mutedColor = "#FF8A8F98".toColorInt()
        private val warningColor = "#FFB07D1F".toColorInt()
    }

    var items: List<MeetingRoom> = emptyList()
    var videoEnabled: Boolean = false
    /**
     * Upper limit shown beside each count and in the locked tag; it does not cap the count itself.
     */
    var maxCount: Int = 6

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val root = inflater.inflate(R.layout.row_caller, parent, false)
        // missingId always holds the id being looked up, so the exception names the first absent
        // view.
        var missingId = R.id.decrementButton
        val decrementButton = ViewBindings.findChildViewById<ImageButton>(root, missingId)
        if (decrementButton != null) {
            missingId = R.id.incrementButton
            val incrementButton = ViewBindings.findChildViewById<ImageButton>(root, missingId)
            if (incrementButton != null) {
                missingId = R.id.badgeView
                val badgeView = ViewBindings.findChildViewById<FrameLayout>(root, missingId)
                if (badgeView != null) {
                    missingId = R.id.countText
                    val countText = ViewBindings.findChildViewById<TextView>(root, missingId)
                    if (countText != null) {
                        missingId = R.id.emptyIcon
                        val emptyIcon = ViewBindings.findChildViewById<ImageView>(root, missingId)
                        if (emptyIcon != null) {
                            missingId = R.id.detailText
                            val detailText = ViewBindings.findChildViewById<TextView>(root, missingId)
                            if (detailText != null) {
                                missingId = R.id.nameText
                                val nameText = ViewBindings.findChildViewById<TextView>(root, missingId)
                                if (nameText != null) {
                                    missingId = R.id.tagsText
                                    val tagsText = ViewBindings.findChildViewById<TextView>(root, missingId)
                                    if (tagsText != null) {
                                        val binding = CallerRowBinding(
                                            root = root as MaterialCardView,
                                            decrementButton = decrementButton,
                                            incrementButton = incrementButton,
                                            badgeView = badgeView,
                                            countText = countText,
                                            emptyIcon = emptyIcon,
                                            nameText = nameText,
                                            detailText = detailText,
                                            tagsText = tagsText
                                        )
                                        return CallerViewHolder(binding)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(missingId)}")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as CallerViewHolder
        val entry = items[position]
        val context = holder.itemView.context
        // A number missing from roomCounts counts as 0 and not blocked.
        val count = roomCounts(entry.extension)?.first ?: 0
        // roomCounts is invoked twice with the same extension; count and isBlocked come from
        // separate calls.
        val isBlocked = roomCounts(entry.extension)?.second ?: false

        val b = holder.binding
        b.nameText.text = entry.displayName
        // Joined with a middle dot: the number, then the count against maxCount, e.g. count 2 and
        // maxCount 6 are both passed to target_value.
        b.detailText.text = listOf(
            context.getString(R.string.number_value, entry.extension),
            context.getString(R.string.target_value, count, maxCount)
        ).joinToString(" · ")

        // A count of 0 hides countText and shows emptyIcon with a transparent badge and divider
        // stroke; a count of 3 shows "3" on an accent-tinted fill with an accent stroke.
        val hasCount = count > 0
        b.countText.visibility = if (hasCount) View.VISIBLE else View.GONE
        b.emptyIcon.visibility = if (hasCount) View.GONE else View.VISIBLE
        b.countText.text = count.toString()

        b.badgeView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (hasCount) accentTint else Color.TRANSPARENT)
            setStroke(
                (1f * context.resources.displayMetrics.density).toInt(),
                if (hasCount) accentColor else dividerColor
            )
        }
        // Text colour is set to the accent on every bind, whether or not the count is shown.
        b.countText.setTextColor(accentColor)

        val tagList = buildList {
            // The archived tag is added when entry.video is false, the same condition that hides
            // decrementButton below.
            if (!entry.video) add(context.getString(R.string.caller_tag_archived))
            if (entry.recording) add(context.getString(R.string.caller_tag_favorite))
            if (entry.pin) add(context.getString(R.string.caller_tag_pinned))
            if (isBlocked) add(context.getString(R.string.caller_tag_locked, maxCount))
        }
        b.tagsText.text = tagList.joinToString(" · ")
        b.tagsText.visibility = if (tagList.isEmpty()) View.GONE else View.VISIBLE
        // A blocked row colours the whole tag line with the warning colour, not only the locked
        // tag.
        b.tagsText.setTextColor(if (isBlocked) warningColor else mutedColor)

        // decrementButton stays hidden unless the entry is available and videoEnabled is on.
        val showButtons = if (!entry.video || !videoEnabled) View.GONE else View.VISIBLE
        // Only decrementButton's visibility is set here; incrementButton keeps whatever visibility
        // its view already has.
        b.decrementButton.visibility = showButtons
        // Blocked rows keep their buttons in place but disabled and faded to 40% opacity.
        b.decrementButton.isEnabled = !isBlocked
        b.incrementButton.isEnabled = !isBlocked
        b.decrementButton.alpha = if (isBlocked) 0.4f else 1.0f
        b.incrementButton.alpha = if (isBlocked) 0.4f else 1.0f

        // Listeners are rebound on every bind because holders are recycled. 0 joins with video and
        // 1 joins audio only.
        b.decrementButton.setOnClickListener(RowClickListener(this, entry, 0))
        b.incrementButton.setOnClickListener(RowClickListener(this, entry, 1))
    }
}
