/*
 * Fills a dashboard item: sets its title text and has Glide load the drawable resource into its
 * image.
 */
package com.mivorio.dev661033.app1068312;

import android.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.mivorio.dev661033.app1068312.databinding.DashboardItemBinding;

/** Shows a dashboard item's title and loads its image through Glide. */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bind(ViewDataBinding binding, String title, int imageId) {
        // The cast holds only for bindings inflated from the dashboard item layout, as
        // DashboardAdapter creates them.
        DashboardItemBinding item = (DashboardItemBinding) binding;
        item.itemTitle.setText(title);
        Glide.with(item.itemImage.getContext()).load(imageId).into(item.itemImage);
    }
}
