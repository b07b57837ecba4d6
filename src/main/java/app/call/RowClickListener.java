/*
 * A click listener for a meeting-room row that passes the row's MeetingRoom and a flag chosen by
 * which to CallerListAdapter's host callback.
 */
package app.call;

import android.view.View;

import app.calls.MeetingRoom;

// Reports a row's tap to the adapter's handler, with true for mode 0 and false otherwise.
public final class RowClickListener implements View.OnClickListener {
    public final int which;
    public final CallerListAdapter owner;
    public final MeetingRoom item;

    /**
     * Item and owner are fixed at construction, so a row bound to a different entry needs a new
     * listener.
     */
    public RowClickListener(CallerListAdapter owner, MeetingRoom item, int which) {
        this.which = which;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Any value other than 0, not just 1, reports false to owner.host.
        switch (this.which) {
            case 0: {
                // owner.host is read at click time, so a host replaced after binding is the one
                // that gets called.
                owner.host.invoke(item, true);
                return;
            }
            default: {
                owner.host.invoke(item, false);
            }
        }
    }
}
