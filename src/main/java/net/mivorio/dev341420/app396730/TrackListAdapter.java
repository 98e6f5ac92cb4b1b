/*
 * Shows the tracks of one Playlist as RecyclerView rows inflated from the layout the caller passes
 * in. Row count and items come straight from the playlist, and rows change only when setPlaylist
 * runs or RecyclerView rebinds them. Each TrackHolder forwards taps and context menu requests to
 * the two listeners with the row's current position, and the current track's row also shows the
 * player state.
 */
package net.mivorio.dev341420.app396730;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks: a tap selects a track, a long press opens the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int trackIndex);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list is empty and getItem returns null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since nothing here tells which tracks changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current track's row shows the play state: play icon while playing (dimmed while
        // preparing), pause icon while paused.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        // E.g. Paused gives the pause icon, Stopped gives 0, which clears an icon left from a
        // recycled row, and any other state gives the play icon.
        int icon = state == AudioService.State.Paused ? R.drawable.ic_pause : state == AudioService.State.Stopped ? 0 : R.drawable.ic_play;
        holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // Alpha is set on every bind, so a recycled row does not keep the dimmed look.
        holder.title.setAlpha(state == AudioService.State.Preparing ? 0.5f : 1f);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so a row moved since it was bound reports its
            // present index.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
