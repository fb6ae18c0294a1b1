package com.mivorio.dev661033.app1068312;

import android.view.View;

/** Told when a dashboard item is tapped. */
public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder holder);
}
