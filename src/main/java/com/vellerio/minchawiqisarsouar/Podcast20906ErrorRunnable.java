/*
 * Closes dialog 3 on the activity, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.vellerio.minchawiqisarsouar;

import android.widget.Toast;

final class Podcast20906ErrorRunnable implements Runnable
{
    final Podcast20906 podcast;

    Podcast20906ErrorRunnable
    (final Podcast20906 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
