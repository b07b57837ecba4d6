package listeners

import android.app.Activity
import android.view.View

/** The toolbar's navigation (back) button: closes the screen. */
class NavigationClickListener(val activity: Activity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.finish()
    }
}
