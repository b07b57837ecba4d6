package ui.binding

import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

/** The views of one meeting-room row (layout row_caller). */
class CallerRowBinding(
    @JvmField val root: MaterialCardView,
    @JvmField val decrementButton: ImageButton,
    @JvmField val incrementButton: ImageButton,
    @JvmField val badgeView: FrameLayout,
    @JvmField val countText: TextView,
    @JvmField val emptyIcon: ImageView,
    @JvmField val nameText: TextView,
    @JvmField val detailText: TextView,
    @JvmField val tagsText: TextView,
)
