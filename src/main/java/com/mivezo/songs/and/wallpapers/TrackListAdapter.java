/*
 * Binds each track of a Playlist to a row inflated from the layout given at construction, reading
 * the title, description and play state from the playlist each time a row is bound. Taps and
 * context-menu requests are passed on by adapter position to the two callbacks. setPlaylist swaps
 * the data and redraws all rows, and a null playlist shows no rows.
 */
package com.mivezo.songs.and.wallpapers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the track's title, its description, and at the current
 * track whether it plays or is paused. A tap on a row goes to the RowListener, a long-press builds
 * the row's context menu through the RowMenuCallback.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /** Told which row was tapped. */
    interface RowListener {
        void onRowClick(int position);
    }

    /** Fills the context menu of the row that was long-pressed. */
    interface RowMenuCallback {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the three views found once per inflated row, so binding does not search the row again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final RowListener rowListener;
    private final RowMenuCallback menuCallback;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and may be null, which getItemCount counts as zero rows.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, RowListener rowListener, RowMenuCallback menuCallback,
                     Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.rowListener = rowListener;
        this.menuCallback = menuCallback;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in size and order anywhere.
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    AudioItem getItem(int position) {
        // A position outside the playlist, or a null playlist, gives null rather than reaching
        // getItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listeners are set once per holder here, not on each bind.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, because a holder is reused for other rows;
                // while the data is changing it can be RecyclerView.NO_POSITION, which is passed
                // on as it is.
                rowListener.onRowClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Read at long-press time for the same reason as the click's position.
                menuCallback.onCreateRowContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem track = getItem(position);
        holder.title.setText(track != null ? track.title : "");
        String description = track != null ? track.description : null;
        holder.description.setText(description);
        // An empty or null description is made GONE, not just left blank, so it takes no space in
        // the row.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the current index gets a state; every other row gets null and so loses any icon.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.state : null;
        // Preparing shows the same play icon as Playing.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            // Cleared because holders are recycled: a row last bound as the current track would
            // otherwise keep its icon.
            holder.state.setImageDrawable(null);
        }
    }
}
