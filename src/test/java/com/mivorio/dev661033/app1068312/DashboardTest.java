/*
 * Checks the Dashboard_000 screen's list and its share menu in Robolectric. setUp measures the
 * RecyclerView and lays it out at 1080 by 10000 pixels, so every item is attached as a child that
 * can be read or clicked directly.
 */
package com.mivorio.dev661033.app1068312;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Dashboard_000 dashboard;
    private RecyclerView list;

    @Before
    public void setUp() {
        dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        list = (RecyclerView) dashboard.findViewById(R.id.dashboard_list);
        list.measure(0, 0);
        // The tall layout leaves room for all eight rows, so none is left unattached.
        list.layout(0, 0, 1080, 10000);
    }

    @Test
    public void listsTheEightScreens() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        // The titles on screen match the resource array in the same order.
        assertEquals(Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_titles)), shown);
        assertEquals(8, shown.size());
    }

    @Test
    public void tappingAnItemStartsItsScreen() {
        list.getAdapter().notifyDataSetChanged();   // until the next layout no item has a position
        // Clicked right after notifyDataSetChanged, the item has no position, so no screen starts.
        list.getChildAt(3).performClick();
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
        // A new layout gives the items their positions again, and the same click now works.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        list.getChildAt(3).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // The fourth item opens Audio621624.
        assertEquals(dashboard.getPackageName() + ".Audio621624", started.getComponent().getClassName());
        assertEquals(false, ClickState.clicked);
    }

    @Test
    public void shareSendsTheAppsShareText() {
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.share_app));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        // The chooser wraps the real send intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(dashboard.getString(R.string.share_app_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
