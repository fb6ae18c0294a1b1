/*
 * Builds the preference list from the podcast_preferences XML and keeps each list preference's
 * summary showing its selected entry label. The listener is registered in onResume and removed in
 * onPause, so summaries update only while the screen is showing. onResume also sets the play mode
 * summary directly to cover changes made while the listener was not registered.
 */
package com.mivorio.dev661033.app1068312;

import android.content.SharedPreferences;

public class PodcastPreferencesFragment extends android.support.v7.preference.PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (android.support.v7.preference.ListPreference)
                findPreference(DEFAULT_PLAY_MODE_KEY);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The callback fires for any key in the default preferences; findPreference returns null
        // for keys not on this screen, and null fails the instanceof test.
        android.support.v7.preference.Preference preference = findPreference(key);
        if (preference instanceof android.support.v7.preference.ListPreference) {
            android.support.v7.preference.ListPreference listPreference =
                    (android.support.v7.preference.ListPreference)preference;
            preference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ListPreference.getEntry returns null when the stored value matches none of the entries,
        // so toString requires a matching stored value.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        final SharedPreferences sharedPrefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPrefs =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
                    sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private android.support.v7.preference.ListPreference playModePreference;

    /**
     * The same key that PodcastPreferences.getDefaultPlayMode reads.
     */
    private static final String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";
}
