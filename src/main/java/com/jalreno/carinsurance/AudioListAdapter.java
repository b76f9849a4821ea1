/*
 * Adapts a Playlist to a RecyclerView: row count and contents come from the playlist, and the row
 * at its current index is tinted. Taps and long presses become adapter positions handed to the two
 * listeners, and after a tap every row is rebound so the highlight can move. A null playlist shows
 * an empty list.
 */
package com.jalreno.carinsurance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item with its title and description; the current item has a highlight
 * background. A tap plays the row, a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onPlaylistItemClicked(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int index);
    }

    /**
     * An ARGB value set as the row's background colour, replacing its drawable while the row is
     * current.
     */
    static final int CURRENT_ROW_COLOR = 0x4D3F51B5;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since both the size and the current index may have changed.
        notifyDataSetChanged();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A missing or empty description hides its view, so the row shows the title alone.
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        // Binding only happens for positions below getItemCount, so playlist is non-null here.
        if (playlist.isCurrentIndex(position)) {
            holder.itemView.setBackgroundColor(CURRENT_ROW_COLOR);
        } else {
            // Recycled views keep their last background, so a row that was current must get its
            // saved drawable back.
            holder.itemView.setBackground(holder.background);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final Drawable background;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            // Saved before any highlight is applied, to restore rows that aren't current.
            background = view.getBackground();
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION while the row is being removed or the data reset; the tap is dropped.
            if (position == RecyclerView.NO_POSITION) return;
            clickListener.onPlaylistItemClicked(position);
            // the tapped row is now the current one
            notifyDataSetChanged();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
