/*
 * Inflates the meetings screen once and gathers its views into fields, so screen code reaches each
 * view directly instead of looking ids up again. Every lookup runs against the same freshly
 * inflated root.
 */
package ui.binding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.mirafen.R

/** The views of the meetings list (layout activity_meetings). */
class MeetingsBinding(
    val root: LinearLayout,
    val toolbar: MaterialToolbar,
    val tierSection: LinearLayout,
    val tierGroup: MaterialButtonToggleGroup,
    val tierDetail: TextView,
    val statusText: TextView,
    val list: RecyclerView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): MeetingsBinding {
            // Inflated with no parent, so the caller must attach root itself. The cast fails if
            // the layout's top view is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_meetings, null, false) as LinearLayout
            return MeetingsBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.meetingsTierSection),
                root.findViewById(R.id.meetingsTierGroup),
                root.findViewById(R.id.meetingsTierDetail),
                root.findViewById(R.id.statusText),
                root.findViewById(R.id.list),
            )
        }
    }
}
