/*
 * Holds view references for any of three layouts, with one constructor per layout. Every field
 * except titleText is typed View, so each constructor can store a different widget type under the
 * same name, and callers must cast before using type-specific methods.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

public final class LoginFormBinding {

    public final View inputField;
    public final View progressBar;
    public final TextView titleText;
    public final View contentLayout;
    public final View primaryButton;
    public final View toolbar;
    public final View primaryLayout;

    /**
     * In this layout primaryLayout holds the root LinearLayout, progressBar the status TextView,
     * inputField the divider view, and toolbar the end ImageButton.
     */
    public LoginFormBinding(LinearLayout rootLayout, ImageButton startButton, TextView titleText,
            TextView messageText, View dividerView, TextView statusText, ImageButton endButton) {
        this.primaryLayout = rootLayout;
        this.primaryButton = startButton;
        this.titleText = titleText;
        this.contentLayout = messageText;
        this.inputField = dividerView;
        this.progressBar = statusText;
        this.toolbar = endButton;
    }

    /**
     * In this layout primaryLayout holds the secondary MaterialButton, not a layout.
     */
    public LoginFormBinding(LinearLayout rootLayout, MaterialButton secondaryButton,
            MaterialButton primaryButton, TextView titleText, TextInputEditText inputField,
            LinearProgressIndicator progressBar, TextView messageText, MaterialToolbar toolbar) {
        this.primaryLayout = secondaryButton;
        this.primaryButton = primaryButton;
        this.titleText = titleText;
        this.inputField = inputField;
        this.progressBar = progressBar;
        this.contentLayout = messageText;
        this.toolbar = toolbar;
    }

    /**
     * In this layout primaryLayout holds a MaterialButton, inputField a MaterialCardView, and
     * toolbar another MaterialButton.
     */
    public LoginFormBinding(ScrollView rootLayout, TextView titleText, MaterialButton scrollView2,
            LinearLayout contentLayout, LinearProgressIndicator progressBar,
            MaterialButton primaryButton, MaterialCardView inputField,
            MaterialButton toolbar) {
        this.titleText = titleText;
        this.primaryLayout = scrollView2;
        this.contentLayout = contentLayout;
        this.progressBar = progressBar;
        this.primaryButton = primaryButton;
        this.inputField = inputField;
        this.toolbar = toolbar;
    }
}
