package app.call;

import android.widget.LinearLayout;

import ui.binding.LoginFormBinding;

// Holds one row's view binding.
public final class RowViewHolder extends M0.f0_2 {
    public RowViewHolder(LoginFormBinding binding) {
        super((LinearLayout) binding.primaryLayout);
        this.binding = binding;
    }
    public final LoginFormBinding binding;
}
