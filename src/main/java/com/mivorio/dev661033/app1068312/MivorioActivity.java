package com.mivorio.dev661033.app1068312;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: lays out the screen through the setContentView() hook, installs its toolbar,
 * offers the share action and loads the ad slot once the screen has started.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Whether shared-element transitions may run when this screen opens another. */
    protected boolean transitionsEnabled = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    protected Toolbar toolbar;

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The ad slot is filled after the screen's own content has been laid out.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called with a colour swatch taken from the app bar's image and the colour for text on it. The
     * app bars of this app have no image, so no swatch is taken and screens keep their theme colours.
     */
    protected void onToolbarSwatchReady(int swatch, int colorPrimary) {
    }

    public void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Adds the screen's share-the-app action to the menu when shareAction is set. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareAction) {
        if (shareAction) {
            inflater.inflate(R.menu.share_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share_app) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
            startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent dashboard can be reached by Up navigation. */
    public static class ActivityHelper {
        /**
         * True when the screen is one of the items its parent dashboard lists. The dashboard
         * style names the kind of parent; this app has only the "material" dashboard.
         */
        public boolean isReachable(MivorioActivity activity, String dashboardStyle) {
            return "material".equals(dashboardStyle)
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }
}
