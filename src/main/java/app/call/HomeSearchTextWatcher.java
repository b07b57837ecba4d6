/*
 * A TextWatcher whose only work is in afterTextChanged, which calls updateDialpadResults on the
 * held activity; the other two callbacks are empty.
 */
package app.call;

import android.text.Editable;
import android.text.TextWatcher;

import com.mirafen.ui.HomeActivity;

// Re-filters the dialpad results after every change in the search field.
public final class HomeSearchTextWatcher implements TextWatcher {
    public final HomeActivity activity;

    public HomeSearchTextWatcher(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after the Editable holds its new content, once per change, so each keystroke
        // triggers one refilter.
        activity.updateDialpadResults();
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }
}
