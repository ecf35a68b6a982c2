/*
 * Shows each playlist track as a row with its title and a mark on the track being played or
 * prepared. getItemCount and getItem read straight from the Playlist, so a row is only redrawn
 * after setPlaylist or a notify call from the owner. Taps and long presses are passed on to the
 * two listener interfaces with the row's position, so the owner chooses what happens.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per track of the playlist: its title, and a mark on the one playing. A tap plays it, a
 * long press opens its track menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Called with the adapter position of the tapped row, which is the track's index in the
     * playlist.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Lets the owner fill the long-press menu of the row at position; if nothing is added, no menu
     * appears.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the two views a row needs, so they are looked up once per inflated row and not on
     * every bind.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView playing;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            playing = (ImageView) row.findViewById(R.id.track_row_playing);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist swaps it; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // With no playlist this is null, and onBindViewHolder then shows an empty title.
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params apply.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // A row is marked only when it is the current index and the player is Playing or
        // Preparing; paused or stopped leaves every mark hidden.
        boolean playing = position == playlist.currentIndex()
                && (playlist.playerState == AudioService.PlaybackState.Playing || playlist.playerState == AudioService.PlaybackState.Preparing);
        // INVISIBLE rather than GONE keeps the mark's space, so titles stay aligned whether or not
        // the mark shows.
        holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        // Listeners are set again on every bind because holders are reused for other positions;
        // each one sends the position it was bound with.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }
}
