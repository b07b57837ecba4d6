/*
 * A plain holder for one row's views: whoever builds the row looks the views up once and passes
 * them in, and later code reaches them only by field.
 */
package ui.binding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

/**
 * Holds the views of one list row. Each final field is set once by the constructor and is never
 * rebound.
 */
public final class PermissionRowBinding {

    public final MaterialButton actionButton;
    public final ImageView iconView;
    public final LinearLayout rootLayout;
    public final TextView labelText;
    public final TextView summaryText;

    /**
     * Arguments are positional. labelText and summaryText are both TextView, so swapping those two
     * still compiles and puts each text in the other's view.
     */
    public PermissionRowBinding(LinearLayout rootLayout, MaterialButton button, ImageView iconView,
            TextView labelText, TextView summaryText) {
        this.rootLayout = rootLayout;
        this.actionButton = button;
        this.iconView = iconView;
        this.labelText = labelText;
        this.summaryText = summaryText;
    }
}
