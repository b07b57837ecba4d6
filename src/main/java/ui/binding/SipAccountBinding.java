/*
 * Gathers the form's views into final fields set once, so code that fills the form and code that
 * reads it on save work with the same view instances. No value is read, parsed or checked here.
 */
package ui.binding;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The views of the manual SIP account form (layout activity_sip_account), in the order of their
 * ids. SipAccountActivity fills the form from the stored account; SipAccountClickListener reads it
 * back when saving.
 */
public final class SipAccountBinding {

    public final LinearLayout root;
    /** The advanced section: auth user, proxy, STUN, SRTP and expiry. */
    public final LinearLayout advancedSection;
    /** Shows or hides the advanced section. */
    public final MaterialButton button;
    public final TextInputEditText authUserInput;
    public final TextInputEditText displayNameInput;
    /** Host, or host:port. */
    public final TextInputEditText serverInput;
    public final TextView errorText;
    public final TextInputEditText expiresInput;
    public final MaterialSwitch iceSwitch;
    public final TextInputEditText passwordInput;
    /** The password field's layout; its helper text says a blank password keeps the stored one. */
    public final TextInputLayout passwordLayout;
    public final TextInputEditText proxyInput;
    public final MaterialButton saveButton;
    /**
     * As a toggle group, this exposes its choice as a checked button id rather than as text;
     * transportGroup works the same way.
     */
    public final MaterialButtonToggleGroup srtpGroup;
    public final TextInputEditText stunInput;
    public final MaterialToolbar toolbar;
    public final MaterialButtonToggleGroup transportGroup;
    public final TextInputEditText userInput;
    public final MaterialSwitch verifyTlsSwitch;

    /**
     * Every argument is positional, and eight of them share the type TextInputEditText, as do the
     * two switches and the two toggle groups. Swapping any two of the same type compiles and
     * silently binds one view to another field, so a caller's order must match this list exactly.
     */
    public SipAccountBinding(LinearLayout root, LinearLayout advancedSection, MaterialButton button,
            TextInputEditText authUserInput, TextInputEditText displayNameInput,
            TextInputEditText serverInput, TextView errorText, TextInputEditText expiresInput,
            MaterialSwitch iceSwitch, TextInputEditText passwordInput, TextInputLayout passwordLayout,
            TextInputEditText proxyInput, MaterialButton saveButton,
            MaterialButtonToggleGroup srtpGroup, TextInputEditText stunInput,
            MaterialToolbar toolbar, MaterialButtonToggleGroup transportGroup,
            TextInputEditText userInput, MaterialSwitch verifyTlsSwitch) {
        this.root = root;
        this.advancedSection = advancedSection;
        this.button = button;
        this.authUserInput = authUserInput;
        this.displayNameInput = displayNameInput;
        this.serverInput = serverInput;
        this.errorText = errorText;
        this.expiresInput = expiresInput;
        this.iceSwitch = iceSwitch;
        this.passwordInput = passwordInput;
        this.passwordLayout = passwordLayout;
        this.proxyInput = proxyInput;
        this.saveButton = saveButton;
        this.srtpGroup = srtpGroup;
        this.stunInput = stunInput;
        this.toolbar = toolbar;
        this.transportGroup = transportGroup;
        this.userInput = userInput;
        this.verifyTlsSwitch = verifyTlsSwitch;
    }
}
