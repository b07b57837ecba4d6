package util

import android.view.View
import androidx.viewbinding.ViewBindings

/** View lookup for the hand-written bindings: a descendant of [rootView] by id, or null. */
object Views {
    fun findChild(rootView: View, id: Int): View? = ViewBindings.findChildViewById(rootView, id)
}
