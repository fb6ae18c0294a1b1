/*
 * Hand-written in the form the data-binding compiler generates for dashboard_item. The layout
 * declares no variables, so the class holds the three views and has nothing to bind.
 */
package com.mivorio.dev661033.app1068312.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev661033.app1068312.R;

/** The binding of layout dashboard_item, as the data-binding compiler generates it. */
public class DashboardItemBinding extends ViewDataBinding {
    /**
     * Maps view ids to binding slots 1 and 2. Slot 0 is always the root, so the root needs no
     * entry.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.item_image, 1);
        sViewsWithIds.put(R.id.item_title, 2);
    }

    public final ConstraintLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Walks the view tree once and fills an array of 3 slots, indexed as in sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, null, sViewsWithIds);
        this.itemRoot = (ConstraintLayout) bindings[0];
        // Clears the layout tag from the root once it has been used to find the binding.
        this.itemRoot.setTag(null);
        this.itemImage = (ImageView) bindings[1];
        this.itemTitle = (TextView) bindings[2];
        // Stores this binding on the root view so that later lookups of the view return the same
        // binding.
        setRootTag(root);
        invalidateAll();
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return bind(inflater.inflate(R.layout.dashboard_item, root, attachToRoot), null);
    }

    public static DashboardItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // The build step tags the root of each data-binding layout. Any other view has a different
        // tag and is refused here.
        if (!"layout/dashboard_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DashboardItemBinding(bindingComponent, view);
    }

    @Override
    public void invalidateAll() {
        // Schedules a rebind. executeBindings does nothing, so the rebind changes no view.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
