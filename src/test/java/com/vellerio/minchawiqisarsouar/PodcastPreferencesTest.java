/*
 * Checks the podcast preferences screen. The play mode defaults to stream; picking the second
 * entry of its list dialog stores DOWNLOAD and updates the summary. The action bar shows the title
 * and up navigation, and home finishes the activity.
 */
package com.vellerio.minchawiqisarsouar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeStoresItAndUpdatesTheSummary() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        // Runs posted main-thread work, so the screen is fully built before the mode is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        ActionBar bar = activity.getActionBar();
        assertEquals(activity.getString(R.string.options_menu_preferences), bar.getTitle());
        // Any nonzero result of the mask means up navigation is enabled.
        assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        View content = activity.findViewById(R.id.podcast_pref_content);
        TextView summary = content.findViewById(android.R.id.summary);
        assertEquals("Stream", summary.getText().toString());

        ((View) summary.getParent()).performClick();
        // Clicking the summary's row opens the mode's list dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 is Download, then play; idling lets the choice be stored and the summary
        // redrawn.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download, then play", summary.getText().toString());

        // Home must finish the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
