/*
 * Builds a grid screen: onCreate gives the RecyclerView dashboard_list a GridLayoutManager whose
 * column count comes from the screen width and the subclass's span limits, then sets the adapter
 * the subclass creates. It also builds the options menu with the subclass's share setting and,
 * after the delayed ad load, fills contentAdLayout with a content ad when the subclass allows it.
 */
package com.mivorio.dev661033.app1068312;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.LinearLayout;

/**
 * A screen that shows a grid of items, each opening another screen. Subclasses give the grid's
 * settings and its adapter.
 */
public abstract class DashboardActivity extends MivorioActivity {

    protected abstract boolean isRootDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    /**
     * Lower bound on the column count; it wins even over a smaller maximum.
     */
    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /**
     * Width in dp that each column needs at least.
     */
    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract boolean isShareActionEnabled();

    public abstract String[] getClassNamesArray(android.content.Context context);

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract boolean getShowAdsOnDashboard();

    /**
     * Called once, in onCreate.
     */
    protected abstract DashboardAdapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // dashboard_list must be in the content view once super.onCreate returns, or list is null
        // here.
        RecyclerView list = (RecyclerView) findViewById(R.id.dashboard_list);
        list.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        list.setAdapter(createAdapter());
    }

    /** As many columns of at least getLayoutMinSpanSize() dp as fit, within the span limits. */
    private int getSpanCount() {
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // E.g. 360 dp wide with a minimum span size of 100 gives 3 (the cast truncates); with at
        // most 4 and at least 2 spans that stays 3, while 640 dp in landscape with at most 5 gives
        // 5.
        int spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is shown only when the subclass enables it.
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded only when the subclass shows ads on this dashboard.
        if (getShowAdsOnDashboard()) {
            AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }
}
