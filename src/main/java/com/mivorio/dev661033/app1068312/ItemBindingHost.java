package com.mivorio.dev661033.app1068312;

/** Gives the adapter the utilities that fill an item's binding. */
public interface ItemBindingHost {
    ItemBindingUtils getItemBindingUtils();
}
