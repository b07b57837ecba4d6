/*
 * Renders a fixed number of circular avatar slots in a RecyclerView, filling each slot from items
 * by position and drawing the rest as empty placeholders. onCreateViewHolder inflates item_avatar
 * and wraps its three required child views in an AvatarBinding, and onBindViewHolder styles that
 * binding from the Participant at the same index. items and selectedId are plain mutable fields
 * read on every bind, so callers must set them before rows are bound or rebound.
 */
package app.call

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import androidx.viewbinding.ViewBindings
import com.mirafen.R
import app.calls.Participant
import androidx.recyclerview.widget.RecyclerView
import com.mirafen.ui.binding.AvatarBinding

class AvatarListAdapter(private val itemCount: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val accentColor = "#C2703D".toColorInt()
        private val neutralColor = "#3A424F".toColorInt()
        private val avatarPalette = intArrayOf(
            Color.parseColor("#1565C0"),
            "#2E7D32".toColorInt(),
            "#6A1B9A".toColorInt(),
            "#C62828".toColorInt(),
            "#EF6C00".toColorInt(),
            "#00838F".toColorInt()
        )
    }

    var items: List<Participant> = emptyList()
    var selectedId: String = ""

    /**
     * The slot count comes from the constructor, not from items, so a list shorter than itemCount
     * leaves trailing empty slots and entries past itemCount are never shown.
     */
    override fun getItemCount(): Int = itemCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val root = inflater.inflate(R.layout.item_avatar, parent, false)
        // missingId is updated before each lookup so the exception below names the first child the
        // layout lacks.
        var missingId = R.id.initialsText
        val initialsText = ViewBindings.findChildViewById<TextView>(root, missingId)
        if (initialsText != null) {
            missingId = R.id.checkIcon
            val checkIcon = ViewBindings.findChildViewById<ImageView>(root, missingId)
            if (checkIcon != null) {
                missingId = R.id.nameText
                val nameText = ViewBindings.findChildViewById<TextView>(root, missingId)
                if (nameText != null) {
                    val binding = AvatarBinding(
                        root = root as LinearLayout,
                        initialsText = initialsText,
                        checkIcon = checkIcon,
                        nameText = nameText
                    )
                    return AvatarViewHolder(binding)
                }
            }
        }
        throw NullPointerException("Missing required view with ID: ${root.resources.getResourceName(missingId)}")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as AvatarViewHolder
        val binding = holder.binding
        val context = holder.itemView.context
        val person = items.getOrNull(position)
        val density = context.resources.displayMetrics.density

        if (person == null) {
            binding.initialsText.text = ""
            binding.initialsText.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke((1f * density).toInt(), neutralColor)
            }
            binding.nameText.text = ""
            binding.checkIcon.visibility = View.GONE
            holder.itemView.contentDescription = context.getString(R.string.home_meeting_slot_empty)
            return
        }

        // An empty selectedId means nothing is selected, so a participant whose id is also empty
        // is never marked.
        val isSelected = selectedId.isNotEmpty() && person.id == selectedId
        val fullName = person.name
        binding.nameText.text = if (isSelected) context.getString(R.string.home_meeting_slot_selected) else fullName
        // A blank or empty name yields empty initials rather than failing.
        binding.initialsText.text = fullName.trim().take(1).uppercase()
        binding.initialsText.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // floorMod keeps the index in 0..5 even for negative hash codes, e.g. a hash of -7
            // gives 5, and the same name always gets the same colour.
            setColor(avatarPalette[Math.floorMod(fullName.hashCode(), avatarPalette.size)])
            if (person.isHighlighted) {
                // The stroke width truncates to whole pixels: at density 3, 2.5f × 3 = 7.5 becomes
                // 7.
                setStroke((2.5f * density).toInt(), accentColor)
            }
        }

        val showCheck = person.isHost
        binding.checkIcon.visibility = if (showCheck) View.VISIBLE else View.GONE

        // The spoken label reuses the name text already set, so a selected row reads the
        // selected-slot string, and host rows add the btn_mute string.
        holder.itemView.contentDescription = buildList {
            add(binding.nameText.text.toString())
            if (showCheck) add(context.getString(R.string.btn_mute))
        }.joinToString(", ")
    }
}
