package com.vellerio.minchawiqisarsouar;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;
    
    @Override
    public final void a() {
        // Per the exception message, this must run only after super.onCreate.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen screen = this.a.a(this.d_3, R.xml.podcast_preferences, this.b());
        final PreferenceManager manager = this.a;
        boolean changed;
        if (screen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = screen;
            changed = true;
        }
        else {
            changed = false;
        }
        if (changed && screen != null) {
            this.b = true;
            // The hasMessages check keeps at most one message 1 pending.
            if (this.c && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }
        // This is the same key getDefaultPlayMode reads. The cast throws if that entry is not a
        // ListPreference.
        this.playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Relies on a() having set playModePreference; otherwise this line throws
        // NullPointerException.
        this.playModePreference.a((CharSequence)this.playModePreference.f().toString());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (preferences != null) {
            // Registered here and unregistered in onPause, so no change callbacks arrive while
            // paused.
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
        // Only ListPreference entries are handled; null or any other type is ignored.
        final Preference preference = this.a(s);
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference)preference).f());
        }
    }
}
