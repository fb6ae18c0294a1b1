/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null and removes its
 * existing item views.
 */
package com.mivorio.dev661033.app1068312;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the base detach; true asks RecyclerView to remove and recycle the current
        // views.
        swapAdapter(null, true);
    }
}
