package com.vellerio.minchawiqisarsouar;

/**
 * Binds one AudioItem to this listener, so playback events reach Podcast20906 together with the
 * item they belong to.
 */
final class Podcast20906TrackCallback implements MediaPlayback.Listener
{
    final Podcast20906 podcast;
    final AudioItem item;

    Podcast20906TrackCallback
    (final Podcast20906 podcast, final AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onPlaybackEvent(final PlaybackEvent source)
    {
        podcast.onTrackEvent(item, source);
    }

    @Override
    public final void onAudioFocusChange(final String track, final int focusChange)
    {
        // Only the codes -3 and -1 record the track; any other code leaves interruptedTrack
        // unchanged.
        if (focusChange == -3 || focusChange == -1)
        {
            podcast.interruptedTrack = track;
        }
    }
}
