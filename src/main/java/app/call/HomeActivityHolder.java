package app.call;

import com.mirafen.ui.HomeActivity;

import E1.d;

// Holds the home activity for an E1.d callback.
public final class HomeActivityHolder implements d {
    public final HomeActivity activity;

    /**
     * No method is overridden here; only the activity reference is kept.
     */
    public HomeActivityHolder(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }
}
