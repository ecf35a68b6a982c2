/*
 * Handles the result of a track-info lookup. It closes dialog 3 and clears the pending task and
 * item. It copies the item's title and URL into the activity's info fields, along with the artist,
 * album and genre from the info, or empty strings when the info is null. It clears the comment,
 * resets the scroll position, marks the dialog as requested and shows dialog 2.
 */
package com.vellerio.minchawiqisarsouar;

final class Podcast20906InfoCallback implements TrackInfoCallback
{
    final Podcast20906 podcast;
    final AudioItem item;

    Podcast20906InfoCallback
    (final Podcast20906 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        this.podcast.infoTitle = item.title;
        if (info != null)
        {
            podcast.infoArtist = info.artist;
            podcast.infoAlbum = info.album;
            podcast.infoGenre = info.genre;
        }
        else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoGenre = "";
        }
        podcast.infoComment = "";
        podcast.infoLocation = item.url;
        podcast.trackInfoItem = null;
        podcast.infoDialogRequested = true;
        podcast.trackInfoScrollY = 0;
        podcast.showDialog(2);
    }
}
