package com.mirafen.ui.binding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The views of one roster slot (layout item_avatar). */
class AvatarBinding(
    @JvmField val root: LinearLayout,
    @JvmField val initialsText: TextView,
    @JvmField val checkIcon: ImageView,
    @JvmField val nameText: TextView,
)
