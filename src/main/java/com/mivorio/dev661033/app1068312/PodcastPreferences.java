/*
 * Shows the podcast preferences screen: it inflates a layout, places a PodcastPreferencesFragment
 * in its content container, and makes the toolbar an action bar whose home button closes the
 * activity. getDefaultPlayMode reads the play mode that the fragment's preferences store in the
 * default shared preferences, falling back to STREAM. onStop hands the activity to AdManager.
 */
package com.mivorio.dev661033.app1068312;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

public class PodcastPreferences extends android.support.v7.app.AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.mivorio.dev661033.app1068312.R.layout.podcast_preferences_layout);
        // replace is used, so the container holds one fragment even when onCreate runs again after
        // the activity is recreated.
        getSupportFragmentManager().beginTransaction().replace(com.mivorio.dev661033.app1068312.R.id.podcast_pref_content,
                new com.mivorio.dev661033.app1068312.PodcastPreferencesFragment())
        .commit();
        toolbar = (android.support.v7.widget.Toolbar) findViewById(com.mivorio.dev661033.app1068312.R.id.toolbar);
        // The toolbar becomes the action bar only if the layout contains it; otherwise
        // getSupportActionBar may return null and the setup below is skipped.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(com.mivorio.dev661033.app1068312.R.string.options_menu_preferences);
        }
    }

    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        final SharedPreferences sharedPrefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            // The key matches the fragment's DEFAULT_PLAY_MODE_KEY; the stored text must name a
            // PlayMode constant, or valueOf throws IllegalArgumentException.
            playMode = PlayMode.valueOf(
                    sharedPrefs.getString("DEFAULT_PLAY_MODE",
                            PlayMode.STREAM.name()));
        }
        return playMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity instead of navigating to a parent, and the item still goes to
        // super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        com.mivorio.dev661033.app1068312.AdManager.onStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    protected android.support.v7.widget.Toolbar toolbar;
}
