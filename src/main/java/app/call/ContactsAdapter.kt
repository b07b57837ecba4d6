/*
 * Shows a list of CallEntry items in a RecyclerView. onCreateViewHolder inflates the row layout
 * and binds its child views by hand into a LoginFormBinding held by RowViewHolder.
 * onBindViewHolder fills the name, the label, a coloured initial and a presence dot mapped from
 * the entry's state, and wires both buttons through ItemClickListener to the two callbacks.
 * Callers set items and showPresence and must notify the adapter themselves. Blinking dots are
 * stopped on every rebind and on recycle, so an animation never carries over to another entry.
 */
package app.call

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.calls.CallEntry
import app.calls.PresenceStatus
import app.calls.StatusDot
import ui.binding.LoginFormBinding
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import java.util.Locale
import com.mirafen.R

/**
 * Shows one row per CallEntry, with a one-letter avatar and, for present entries only, a status
 * dot and a video button.
 */
class ContactsAdapter(
    val onPrimaryClick: (CallEntry) -> Unit,
    val onSecondaryClick: (CallEntry) -> Unit
) : RecyclerView.Adapter<RowViewHolder>() {

    /**
     * Read on every bind; assigning a new list does not notify the adapter, so the caller must.
     */
    var items: List<CallEntry> = emptyList()
    /**
     * Only decides whether the video button shows; the status dot depends on the entry's present
     * flag alone.
     */
    var showPresence: Boolean = false

    companion object {
        /**
         * Avatar backgrounds. A given name always gets the same colour because the index comes
         * from its hashCode.
         */
        @JvmField
        val PRESENCE_COLORS = intArrayOf(
            Color.parseColor("#1565C0"),
            Color.parseColor("#2E7D32"),
            Color.parseColor("#6A1B9A"),
            Color.parseColor("#C62828"),
            Color.parseColor("#EF6C00"),
            Color.parseColor("#00838F")
        )
    }

    override fun getItemCount(): Int = this.items.size

    // Binds the row layout, failing with the id of the first missing child view.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
        // Inflated with attachToRoot false, because RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(2131427384, parent, false)
        // missingId is moved forward before each lookup, so the exception below names the first
        // child that came back null.
        var missingId = 2131230812
        val button = ViewBindings.findChildViewById<ImageButton>(view, R.id.audioButton)
        if (button != null) {
            missingId = 2131230818
            val view1 = ViewBindings.findChildViewById<TextView>(view, R.id.avatarText)
            if (view1 != null) {
                missingId = 2131231123
                val view2 = ViewBindings.findChildViewById<TextView>(view, R.id.nameText)
                if (view2 != null) {
                    missingId = 2131231187
                    val view3 = ViewBindings.findChildViewById<View>(view, R.id.presenceDot)
                    if (view3 != null) {
                        // The root view itself is cast, so a root that is not a LinearLayout
                        // throws ClassCastException here instead of the missing-view exception.
                        val layout = view as LinearLayout
                        missingId = 2131231300
                        val view4 = ViewBindings.findChildViewById<TextView>(view, R.id.statusText)
                        if (view4 != null) {
                            missingId = 2131231371
                            val button1 = ViewBindings.findChildViewById<ImageButton>(view, R.id.videoButton)
                            if (button1 != null) {
                                // The argument order must follow LoginFormBinding's constructor.
                                // Several arguments share a type, so a swap would still compile
                                // and bind the wrong views.
                                val binding = LoginFormBinding(layout, button, view1, view2, view3, view4, button1)
                                return RowViewHolder(binding)
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns missingId into a
        // readable resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    /**
     * Every view is set on each bind, because a reused holder still shows its previous entry's
     * values.
     */
    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val entry = this.items[position]
        val binding = holder.binding

        (binding.contentLayout as TextView).setText(entry.name)
        // An empty label falls back to detail.
        val label = entry.label.ifEmpty { entry.detail }
        (binding.progressBar as TextView).setText(label)

        val name = entry.name
        // A blank name gives an empty avatar letter. Locale.ROOT keeps the uppercase result the
        // same on every device locale.
        val take = name.trim().take(1)
        val upperCase = take.uppercase(Locale.ROOT)
        val dotView = binding.titleText
        dotView.setText(upperCase)

        // A new drawable per bind, so rows never share one mutable background.
        val drawable = GradientDrawable().apply {
            shape = 1 // GradientDrawable.OVAL
            // floorMod keeps the index in 0..5 even for a negative hashCode: a hash of -7 gives 5,
            // where % would give -1.
            setColor(PRESENCE_COLORS[Math.floorMod(name.hashCode(), PRESENCE_COLORS.size)])
        }
        dotView.setBackground(drawable)
        dotView.setTextColor(-1)

        // The state is compared exactly, so a differently cased value such as "Busy" falls to the
        // else branch.
        val state = entry.state
        // Unknown states get the info colour and a label from toLabel. Only "ringing" flashes.
        val dotInfo = when (state) {
            "offline" -> StatusDot(PresenceStatus.colorGrey, "Offline", false)
            "oncall" -> StatusDot(PresenceStatus.colorBusy, "On a call", false)
            "available" -> StatusDot(PresenceStatus.colorAvailable, "Available", false)
            "dnd" -> StatusDot(PresenceStatus.colorBusy, "Do not disturb", false)
            "away" -> StatusDot(PresenceStatus.colorAway, "Away", false)
            "busy" -> StatusDot(PresenceStatus.colorBusy, "Busy", false)
            "ringing" -> StatusDot(PresenceStatus.colorBusy, "Ringing", true)
            else -> StatusDot(PresenceStatus.colorInfo, PresenceStatus.toLabel(state), false)
        }

        val statusView = binding.inputField
        // Rows are reused, so a blink left from an earlier entry has to be stopped before this
        // entry is bound.
        statusView.clearAnimation()

        val isPresent = entry.present
        // GONE also removes the dot's space from the row layout, not just its drawing.
        statusView.setVisibility(if (isPresent) View.VISIBLE else View.GONE)

        if (isPresent) {
            val bg = GradientDrawable().apply {
                shape = 1 // GradientDrawable.OVAL
                setColor(dotInfo.colour)
            }
            val itemView = holder.itemView
            // This is a 2dp ring: at density 3.0 it is 6 px, truncated by toInt.
            val strokeWidth = (2 * itemView.resources.displayMetrics.density).toInt()
            val context = itemView.context

            val tintValue = TypedValue()
            // With resolveRefs true, references are followed, so data holds the final value rather
            // than a reference id.
            val foundTint = context.theme.resolveAttribute(2130903328, tintValue, true)
            // If the theme attribute does not resolve, the stroke colour falls back to -1.
            val strokeColor = if (foundTint) tintValue.data else -1

            bg.setStroke(strokeWidth, strokeColor)
            statusView.setBackground(bg)
            // The dot has no text, so this description is what accessibility services read for the
            // status.
            statusView.contentDescription = dotInfo.label

            if (dotInfo.flashing) {
                // Fades between full and 20% alpha, reversing every 500 ms, until the animation is
                // cleared.
                val alph = AlphaAnimation(1.0f, 0.2f).apply {
                    duration = 500L
                    repeatMode = 2 // Animation.REVERSE
                    repeatCount = -1 // Animation.INFINITE
                }
                statusView.startAnimation(alph)
            }
        }

        // A new listener per bind captures this entry, so a reused row reports its current entry,
        // not an earlier one.
        val itemClickListener = ItemClickListener(this, 0, entry)
        (binding.primaryButton as ImageButton).setOnClickListener(itemClickListener)

        val videoButton = binding.toolbar as ImageButton
        // The video button shows only while presence is shown and only for present entries. Its
        // listener is attached even while it is hidden.
        val showVideo = this.showPresence && isPresent
        videoButton.setVisibility(if (showVideo) View.VISIBLE else View.GONE)
        val videoClickListener = ItemClickListener(this, 1, entry)
        videoButton.setOnClickListener(videoClickListener)
    }

    /**
     * Stops any blink left on this holder's status dot.
     */
    override fun onViewRecycled(holder: RowViewHolder) {
        holder.binding.inputField.clearAnimation()
    }
}
