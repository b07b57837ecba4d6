/*
 * Groups the presence dialog's root layout, note input and status radio group so callers reach
 * them through one object; it only holds the references and does no lookup or checking of its own.
 */
package app.binding;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Holds the views of the presence dialog (layout two_step_auth_view): the status choices and the
 * note. Each final field is set once by the constructor.
 */
public final class PresenceDialogBinding {

    public final LinearLayout root;
    public final TextInputEditText noteInput;
    public final RadioGroup statusGroup;

    public PresenceDialogBinding(LinearLayout root, TextInputEditText noteInput, RadioGroup statusGroup) {
        this.root = root;
        this.noteInput = noteInput;
        this.statusGroup = statusGroup;
    }
}
