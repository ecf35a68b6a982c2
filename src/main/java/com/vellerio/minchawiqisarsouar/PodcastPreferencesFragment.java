/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * set to its chosen entry. onCreatePreferences installs the inflated screen and caches the
 * play-mode list. onResume sets that list's summary and registers for preference changes, and
 * onPause unregisters, so changes arrive only while the fragment is resumed.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;
    
    /**
     * Inflates into the current screen and installs the result by hand: a different screen
     * replaces the old one, which is detached first. When a screen is set, havePrefs becomes true
     * and message 1 is posted to the handler once init is done, unless one is already queued.
     */
    @Override
    public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen screen = this.preferenceManager.inflateFromResource(this.styledContext, R.xml.podcast_preferences, this.getPreferenceScreen());
        final PreferenceManager manager = this.preferenceManager;
        boolean changed;
        // When the same screen comes back, changed stays false, so neither havePrefs nor the
        // handler message is touched.
        if (screen != manager.preferenceScreen) {
            if (manager.preferenceScreen != null) {
                manager.preferenceScreen.onDetached();
            }
            manager.preferenceScreen = screen;
            changed = true;
        }
        else {
            changed = false;
        }
        if (changed && screen != null) {
            this.havePrefs = true;
            if (this.initDone && !this.handler.hasMessages(1)) {
                this.handler.obtainMessage(1).sendToTarget();
            }
        }
        // Cached for onResume; it is null if the XML has no DEFAULT_PLAY_MODE preference.
        this.playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no change reaches a
        // paused fragment.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreatePreferences having set playModePreference; otherwise this line throws
        // NullPointerException.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A list preference whose key changes gets its chosen entry as summary; other preference
        // kinds are ignored, and so are keys not on this screen, for which findPreference returns
        // null.
        final Preference preference = this.findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference)preference).getEntry());
        }
    }
}
