package com.mivorio.dev661033.app1068312;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Holds one dashboard item's binding and reports its taps, one at a time. */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ViewDataBinding binding;
    private final ItemClickListener listener;

    public ItemViewHolder(ViewDataBinding binding, ItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.listener = listener;
        binding.getRoot().setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A tap that comes while an earlier one is still being handled is only counted.
        if (ClickState.clicked) {
            ClickState.pendingClicks++;
            return;
        }
        ClickState.clicked = true;
        listener.onItemClick(view, this);
    }
}
