package layouts

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar

/** The views of the voicemail screen (layout activity_voicemail). */
class VoicemailBinding(
    val root: LinearLayout,
    /** The empty-list or load-error text. */
    val errorText: TextView,
    val recycler: RecyclerView,
    val toolbar: MaterialToolbar,
)
