/*
 * Wraps a CallLogItemBinding as a RecyclerView row, using its root as the item view and keeping
 * the binding for later use.
 */
package app.call;

import androidx.recyclerview.widget.RecyclerView;
import ui.binding.CallLogItemBinding;

// Holds one row's view binding.
public final class VoicemailViewHolder extends RecyclerView.ViewHolder {
    public VoicemailViewHolder(CallLogItemBinding binding) {
        super(binding.root);
        this.binding = binding;
    }
    public final CallLogItemBinding binding;
}
