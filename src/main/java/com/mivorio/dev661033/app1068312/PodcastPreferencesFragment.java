package com.mivorio.dev661033.app1068312;

import android.content.SharedPreferences;

public class PodcastPreferencesFragment extends android.support.v7.preference.PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final android.support.v7.preference.PreferenceScreen preferenceScreen = a_4.a(d_3,
                b());
        android.support.v7.preference.d preferenceManager = a_4;
        boolean changed;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            changed = true;
        } else {
            changed = false;
        }
        // Message 1 is posted only when none is pending, so repeated calls do not queue
        // duplicates.
        if (changed && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume dereferences this, so the screen must contain a preference with
        // DEFAULT_PLAY_MODE_KEY.
        playModePreference = (android.support.v7.preference.ListPreference)
                b().c(DEFAULT_PLAY_MODE_KEY);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        android.support.v7.preference.Preference preference = a(key);
        // Only list preferences react to a change. Changes to other keys are ignored.
        if (preference instanceof android.support.v7.preference.ListPreference) {
            android.support.v7.preference.ListPreference listPreference =
                    (android.support.v7.preference.ListPreference)preference;
            preference.a(listPreference.f());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        final SharedPreferences sharedPrefs =
                android.support.v7.preference.d.a(getActivity());
        if (sharedPrefs != null) {
            // Registered in onResume and removed in onPause, so changes are handled only while the
            // fragment is resumed. Keep the two calls paired.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPrefs =
                android.support.v7.preference.d.a(getActivity());
        if (sharedPrefs != null) {
                    sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private android.support.v7.preference.ListPreference playModePreference;

    /**
     * Must equal the key that PodcastPreferences.getDefaultPlayMode reads.
     */
    private static final String DEFAULT_PLAY_MODE_KEY = "DEFAULT_PLAY_MODE";
}
