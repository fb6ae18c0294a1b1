/*
 * Configures the dashboard screen on top of DashboardActivity by overriding its layout, toolbar,
 * ad and analytics hooks with fixed values, and supplies the adapter with this activity as both
 * binding host and click listener. A tapped row's adapter position picks a class name from the
 * activity_000_classes array, which ActivityLauncher then starts. When the base class has
 * transitions enabled, the click first tags the row's views with per-item transition names and
 * pairs them with names chosen from the target activity's app bar style. One static binding-utils
 * object is shared by every instance.
 */
package com.mivorio.dev661033.app1068312;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev661033.app1068312.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingHost, ItemClickListener {

    /**
     * Returned by isRootDashboard; because it is true, isParentReachable short-circuits to false
     * without asking navigationChecker.
     */
    private static final boolean rootDashboard = true;
    private boolean sharedElementsEnabled = true;
    private boolean adsEnabled = true;

    /**
     * Static, so all instances of this activity share one object, created lazily by
     * getItemBindingUtils.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 1;
    }

    @Override
    protected int getLayoutStyle() {
        return 2;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 2;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 3;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 8;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the array through the supplied context's resources, while getParentClassNamesArray
        // uses this activity's own; both read the same activity_000_classes array.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // With rootDashboard fixed at true this always yields false, and isReachable is never
        // called.
        return !isRootDashboard() && navigationChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // Passes this activity for both of the first two arguments, which it can fill because it
        // implements ItemBindingHost and ItemClickListener.
        return new DashboardAdapter(this, this, "16:9");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }


    //region Implementation of ItemBindingHost

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The first call from any instance creates the object; later calls, from this or another
        // instance, return the same one.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) throws ClassCastException {
        // Class.cast returns null for a null binding and throws ClassCastException for any binding
        // that is not a DashboardItemBinding.
        return DashboardItemBinding.class.cast(binding);
    }

    //endregion


    public static Intent createIntent(Context context) {
    // noinspection UnnecessaryLocalVariable
        Intent intent = new Intent(context, Dashboard_000.class);
        // CLEAR_TOP makes an existing instance in the task come to the front with the activities
        // above it finished, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;

    }

//region Implementation of ItemClickListener

    @Override
    public void onItemClick(View view, ItemViewHolder holder) {
        // Unpacks the holder so the four-argument overload does all the work, using the holder's
        // current adapter position.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }

    /**
     * position indexes activity_000_classes. A position outside that array (e.g. NO_POSITION during
     * a layout) launches nothing.
     */
    public void onItemClick(View view, int position, long itemId, ViewDataBinding binding) {
        getResources().getStringArray(R.array.activity_000_titles);
        String[] classStrings = getResources().getStringArray(R.array.activity_000_classes);

        // With a five-entry array, positions 0 to 4 launch, and 5 falls through to the click-state
        // reset.
        if (position >= 0 && position < classStrings.length) {
            String className = classStrings[position];

            if (super.transitionsEnabled) {
                // Determine whether or not we have a collapsingToolbar and image in the
                // activity to which we're transitioning.
                int appBarType = ThemeUtils.getAppBarStyle(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
                boolean noImage = true;
                boolean collapsingToolbar;
                // Maps the target's app bar layout to two flags: collapsing without image gives
                // collapsing and no image; collapsing with image gives collapsing with image;
                // standard without image gives neither; any other layout gives not collapsing but
                // with image.
                switch (appBarType) {
                    case R.layout.collapsing_app_bar_no_image:
                        collapsingToolbar = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        collapsingToolbar = true;
                        noImage = false;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        collapsingToolbar = false;
                        break;
                    default:
                        collapsingToolbar = false;
                        noImage = false;
                        break;
                }

                // Unchecked cast: a binding of another class throws ClassCastException here.
                DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                ConstraintLayout root = itemBinding.itemRoot;
                if (root != null) {
                    // The item id suffix keeps names distinct per row; itemId 7 gives
                    // "item_root_7".
                    ViewCompat.setTransitionName(root, "item_root_" + itemId);
                }
                ImageView thumbnail = itemBinding.itemImage;
                if (thumbnail != null) {
                    ViewCompat.setTransitionName(thumbnail, "item_image_" + itemId);
                }
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View, String>> list = new ArrayList<>(8);

                if (thumbnail != null) {
                    // The thumbnail maps to "activity_image" only when it shows a real drawable
                    // rather than a plain ColorDrawable and the target has an image; otherwise it
                    // maps to "app_bar_layout".
                    if (!(thumbnail.getDrawable() instanceof ColorDrawable) && !noImage) {
                        list.add(Pair.create((View) thumbnail, "activity_image"));
                    } else {
                        list.add(Pair.create((View) thumbnail, "app_bar_layout"));
                    }
                }
                TextView title = itemBinding.itemTitle;
                if (title != null) {
                    ViewCompat.setTransitionName(title, "item_title_" + itemId);
                    // The title's target name follows the collapsingToolbar flag from the switch
                    // above.
                    if (collapsingToolbar) {
                        list.add(Pair.create((View) title, "collapsing_toolbar"));
                    } else {
                        list.add(Pair.create((View) title, "toolbar"));
                    }
                }
                list.add(Pair.create(statusBar, "android:status:background"));
                list.add(Pair.create(navigationBar, "android:navigation:background"));
                list.add(Pair.create((View) toolbar, "toolbar"));

                list.toArray(new Pair[list.size()]);
                // Both branches launch the same class name in the same way; only the transition
                // setup differs.
                ActivityLauncher.launch(this, classStrings[position]);
            } else {
                ActivityLauncher.launch(this, classStrings[position]);
            }
        }
        // The click state is reset after every tap, so the next one is handled.
        ClickState.clicked = false;
        ClickState.pendingClicks = 0;
    }
//endregion

    private void unbindDrawables(View view)
    {
        // A null view is ignored; children are visited before removeAllViews, since after removal
        // getChildCount would be zero and their backgrounds would keep their callbacks.
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
