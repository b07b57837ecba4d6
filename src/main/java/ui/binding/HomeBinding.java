/*
 * Holds typed references to every view of the home screen so the activity reaches them without
 * repeated lookups. inflate inflates activity_home without a parent and hands the
 * CoordinatorLayout root to the private constructor. The constructor resolves each field by id
 * through find, in declaration order. The first id the layout lacks throws a NullPointerException
 * naming it, so a binding is only ever created with all its views present, and no field changes
 * after that.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.mirafen.R;

/**
 * Holds the views of the home screen (layout activity_home): the toolbar header, the presence,
 * voicemail and meetings buttons, the tabs and result list, the in-call card and the dial pad
 * sheet, a hideable bottom sheet in the CoordinatorLayout.
 */
public final class HomeBinding {

    public final CoordinatorLayout root;
    public final MaterialToolbar toolbar;
    public final LinearLayout accountHeader;
    public final TextView avatarText;
    public final TextView nameText;
    public final TextView accountText;
    public final ImageView securityIcon;
    public final View statusDot;
    public final TextView statusText;
    public final MaterialButton presenceButton;
    public final MaterialButton voicemailButton;
    public final MaterialButton recentsButton;
    public final TabLayout tabs;
    public final TextInputEditText searchInput;
    public final RecyclerView resultsList;
    public final TextView emptyText;
    public final MaterialCardView callCard;
    public final TextView callName;
    public final TextView callDuration;
    public final ImageButton callEndButton;
    public final ExtendedFloatingActionButton dialpadFab;
    public final LinearLayout dialpadSheet;
    public final EditText dialInput;
    public final ImageButton backspaceButton;
    public final FloatingActionButton callButton;
    /**
     * The twelve dial pad keys are separate fields, one per id from digit0 to digit9 plus
     * digitStar and digitHash. Adding a key takes a field, a find call in the constructor and a
     * view in the layout.
     */
    public final MaterialButton digit0, digit1, digit2, digit3, digit4, digit5, digit6, digit7, digit8, digit9;
    public final MaterialButton digitStar, digitHash;

    /**
     * Private, so inflate is the only way to get a binding. Every field is final, so each must be
     * assigned here; a field left unassigned does not compile.
     */
    private HomeBinding(CoordinatorLayout root) {
        this.root = root;
        toolbar = find(root, R.id.toolbar);
        accountHeader = find(root, R.id.accountHeader);
        avatarText = find(root, R.id.avatarText);
        nameText = find(root, R.id.nameText);
        accountText = find(root, R.id.accountText);
        securityIcon = find(root, R.id.securityIcon);
        statusDot = find(root, R.id.statusDot);
        statusText = find(root, R.id.statusText);
        presenceButton = find(root, R.id.presenceButton);
        voicemailButton = find(root, R.id.voicemailButton);
        recentsButton = find(root, R.id.recentsButton);
        tabs = find(root, R.id.tabs);
        searchInput = find(root, R.id.searchInput);
        resultsList = find(root, R.id.resultsList);
        emptyText = find(root, R.id.emptyText);
        callCard = find(root, R.id.callCard);
        callName = find(root, R.id.callName);
        callDuration = find(root, R.id.callDuration);
        callEndButton = find(root, R.id.callEndButton);
        dialpadFab = find(root, R.id.dialpadFab);
        dialpadSheet = find(root, R.id.dialpadSheet);
        dialInput = find(root, R.id.dialInput);
        backspaceButton = find(root, R.id.backspaceButton);
        callButton = find(root, R.id.callButton);
        digit0 = find(root, R.id.digit0);
        digit1 = find(root, R.id.digit1);
        digit2 = find(root, R.id.digit2);
        digit3 = find(root, R.id.digit3);
        digit4 = find(root, R.id.digit4);
        digit5 = find(root, R.id.digit5);
        digit6 = find(root, R.id.digit6);
        digit7 = find(root, R.id.digit7);
        digit8 = find(root, R.id.digit8);
        digit9 = find(root, R.id.digit9);
        digitStar = find(root, R.id.digitStar);
        digitHash = find(root, R.id.digitHash);
    }

    public static HomeBinding inflate(LayoutInflater inflater) {
        // With no parent the inflater creates no layout params for the root, so they come from the
        // container the view is later added to. The cast requires the layout's root element to be
        // a CoordinatorLayout; any other root throws ClassCastException before any view is looked
        // up.
        return new HomeBinding((CoordinatorLayout) inflater.inflate(R.layout.activity_home, null, false));
    }

    /** Fails with the name of the first view the layout lacks. */
    private static <T extends View> T find(View root, int id) {
        // Returns null when no descendant of root has the id. T is inferred from the field being
        // assigned, so a view of the wrong class throws ClassCastException in the constructor
        // rather than here.
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            // getResourceName gives the full name in the form package:type/entry, so the message
            // shows which id is missing, with its package prefix.
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
