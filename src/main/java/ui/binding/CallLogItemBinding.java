/*
 * Holds the views of one voicemail row so an adapter can reach them without repeated lookups.
 * inflate builds the row from row_voicemail, attaches it to the parent only when asked, and
 * resolves each child by id through find. find throws a NullPointerException naming the first id
 * the layout lacks, so a binding only exists with every view present. The constructor only stores
 * what it is given.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.mirafen.R;

/** The views of one voicemail row (layout row_voicemail). */
public final class CallLogItemBinding {

    public final LinearLayout root;
    /** The row's content; a long press opens the message's options. */
    public final LinearLayout row;
    /** Shown for an unread message. */
    public final View newDot;
    public final TextView name;
    public final TextView details;
    public final ImageButton playButton;
    public final ImageButton callButton;
    /** Playback progress, 0 to 100, shown on the playing row. */
    public final LinearProgressIndicator progress;

    public CallLogItemBinding(LinearLayout root, LinearLayout row, View newDot, TextView name,
            TextView details, ImageButton playButton, ImageButton callButton,
            LinearProgressIndicator progress) {
        this.root = root;
        this.row = row;
        this.newDot = newDot;
        this.name = name;
        this.details = details;
        this.playButton = playButton;
        this.callButton = callButton;
        this.progress = progress;
    }

    public static CallLogItemBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToParent false still lets the parent supply layout params and keeps
        // the returned view the row itself. Passing true would return the parent and break the
        // LinearLayout cast below, so attaching is done by hand with addView.
        View root = inflater.inflate(R.layout.row_voicemail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new CallLogItemBinding((LinearLayout) root,
                find(root, R.id.vm_row), find(root, R.id.vm_new_dot), find(root, R.id.vm_name),
                find(root, R.id.vm_details), find(root, R.id.vm_play), find(root, R.id.vm_call),
                find(root, R.id.vm_progress));
    }

    /**
     * T is inferred from the constructor parameter it fills, so a view with this id but a
     * different class fails with ClassCastException at the call site, not here.
     */
    private static <T extends View> T find(View root, int id) {
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + root.getResources().getResourceName(id));
        }
        return view;
    }
}
