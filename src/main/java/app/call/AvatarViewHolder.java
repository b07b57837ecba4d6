/*
 * A RecyclerView view holder that keeps its row's AvatarBinding, so binding code can reach the
 * row's child views without looking them up again.
 */
package app.call;

import android.widget.LinearLayout;

import com.mirafen.ui.binding.AvatarBinding;

// Holds one row's view binding.
public final class AvatarViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public AvatarViewHolder(AvatarBinding binding) {
        // The root is cast to LinearLayout; any other root type throws ClassCastException.
        super((LinearLayout) binding.root);
        this.binding = binding;
    }
    public final AvatarBinding binding;
}
