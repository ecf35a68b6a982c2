package com.vellerio.minchawiqisarsouar;

import android.media.AudioManager;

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
    public final void onPlaybackEvent(final PlaybackEvent event)
    {
        podcast.onTrackEvent(item, event);
    }

    @Override
    public final void onAudioFocusChange(final String track, final int focusChange)
    {
        // Only a loss that may duck, or a lasting loss, records the track; any other code leaves
        // interruptedTrack unchanged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            podcast.interruptedTrack = track;
        }
    }
}
