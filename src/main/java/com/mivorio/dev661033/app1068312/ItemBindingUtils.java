package com.mivorio.dev661033.app1068312;

import android.databinding.ViewDataBinding;

/** Fills an item's views from its title and image. */
public interface ItemBindingUtils {
    void bind(ViewDataBinding binding, String title, int imageId);
}
