/*
 * Carries a HomeActivity reference in one final field, set by the constructor.
 */
package app.call;

import com.mirafen.ui.HomeActivity;


// Holds the home activity.
public final class HomeActivityHolder {
    public final HomeActivity activity;

    public HomeActivityHolder(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }
}
