/*
 * Wraps a LoginFormBinding as a RecyclerView row. Its primaryLayout, cast to LinearLayout, becomes
 * the item view, and the binding is kept in a field.
 */
package app.call;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import ui.binding.LoginFormBinding;

// Holds one row's view binding.
public final class RowViewHolder extends RecyclerView.ViewHolder {
    public RowViewHolder(LoginFormBinding binding) {
        super((LinearLayout) binding.primaryLayout);
        this.binding = binding;
    }
    public final LoginFormBinding binding;
}
