/*
 * A RecyclerView view holder that keeps its row's CallerRowBinding, whose root serves as the row
 * view.
 */
package app.call;

import ui.binding.CallerRowBinding;

// Holds one row's view binding.
public final class CallerViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    /**
     * The binding's root becomes the row view handed to the superclass.
     */
    public CallerViewHolder(CallerRowBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
    public final CallerRowBinding binding;
}
