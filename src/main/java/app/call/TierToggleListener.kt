/*
 * Saves the tier picked in a toggle group to the "mirafen.meetings" preferences under "tier", then
 * has the activity apply it. The tier id comes from the checked button's string tag.
 */
package app.call

import android.content.Context
import com.mirafen.ui.MeetingsActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

class TierToggleListener(
    val toggleGroup: MaterialButtonToggleGroup,
    val activity: MeetingsActivity,
) : MaterialButtonToggleGroup.OnButtonCheckedListener {
    override fun onButtonChecked(group: MaterialButtonToggleGroup, buttonId: Int, checked: Boolean) {
        // Only the newly checked button matters; the uncheck of the previous one is skipped.
        if (!checked) return
        val id = (toggleGroup.findViewById<MaterialButton>(buttonId)?.tag as? String) ?: return
        activity.getSharedPreferences("mirafen.meetings", Context.MODE_PRIVATE).edit().putString("tier", id).apply()
        activity.applyTier()
    }
}
