/*
 * Feeds the dashboard's RecyclerView from two parallel resource arrays, titles and image ids, read
 * once in the constructor. Each new item view gets the fixed aspect ratio on its image and a
 * holder that reports taps to the host. Binding a position hands its title and image id to the
 * host's ItemBindingUtils.
 */
package com.mivorio.dev661033.app1068312;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivorio.dev661033.app1068312.databinding.DashboardItemBinding;

/**
 * The dashboard's items: a title from activity_000_titles and an image from activity_000_images
 * each, the image kept at the given aspect ratio (such as "16:9").
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private final String[] titles;
    private final int[] imageIds;
    private final String aspectRatio;
    private final ItemClickListener listener;
    private final ItemBindingHost host;

    public <T extends ItemClickListener & ItemBindingHost> DashboardAdapter(Context context, T host, String aspectRatio) {
        this.titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // The ids are copied out so that the TypedArray can be recycled at once; an entry with no
        // resource id reads as 0.
        TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
        this.imageIds = new int[images.length()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = images.getResourceId(i, 0);
        }
        images.recycle();
        this.aspectRatio = aspectRatio;
        this.listener = host;
        this.host = host;
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        ((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = aspectRatio;
        return new ItemViewHolder(binding, listener);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        host.getItemBindingUtils().bind(holder.binding, titles[position], imageIds[position]);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as stable ids, which holds because the arrays never change after
        // construction.
        return position;
    }

    @Override
    public int getItemCount() {
        // The count follows the titles alone, so the image array must be at least as long for
        // every position to bind.
        return titles.length;
    }
}
