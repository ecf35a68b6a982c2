/*
 * Fills the activity's info fields from the item alone, using its title and URL and leaving
 * artist, album, genre and comment empty. It clears the pending task and item, resets the scroll,
 * closes dialog 3 and shows dialog 2; it never reads a TrackInfo.
 */
package com.vellerio.minchawiqisarsouar;

final class Podcast20906InfoRunnable implements Runnable
{
    final Podcast20906 podcast;
    final AudioItem item;

    Podcast20906InfoRunnable
    (final Podcast20906 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackInfoScrollY = 0;
        this.podcast.infoTitle = item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoGenre = "";
        this.podcast.infoComment = "";
        this.podcast.infoLocation = item.url;
        podcast.trackInfoItem = null;
        this.podcast.infoDialogRequested = true;
        this.podcast.showDialog(2);
    }
}
