/*
 * Hosts the podcast preferences screen. onCreate loads the layout and puts a
 * PodcastPreferencesFragment in its content container. It installs the toolbar as the action bar,
 * with an up button and the preferences title, and the up button finishes the activity.
 * getDefaultPlayMode reads the DEFAULT_PLAY_MODE key that the fragment's list preference edits.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * A missing key, or null preferences, gives STREAM; a stored value that names no PlayMode
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences != null ? PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name())) : PlayMode.STREAM;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.podcast_preferences_layout);
        this.getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            // The action bar set up below comes from this toolbar when the layout has one.
            this.setSupportActionBar(this.toolbar);
        }
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Up finishes the activity rather than going to a parent; the super call still runs and
        // its result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // AdLoader is told each time the activity stops, after the superclass has stopped.
        AdLoader.onActivityStopped(this);
    }
}
