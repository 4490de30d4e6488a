/*
 * Feeds a RecyclerView from a Playlist that can be swapped at any time. While no playlist is set,
 * the row count is 0 and getItem returns null. Each row is inflated from the layout id given to
 * the constructor. Its click and context-menu listeners are attached once, when the holder is
 * created, and read the holder's adapter position only when they fire. Binding shows the item's
 * title, or its uri when the title is empty, in bold for the playlist's current index.
 */
package com.dralerio.lagureggaebarat;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one row each, the current one in bold. A click and a row's
 * context menu are handed to the screen with the row's position.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the clicked row, which is RecyclerView.NO_POSITION (-1) if
     * the row is no longer bound when the click lands.
     */
    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the whole list and redraws every row; null empties the list, since getItemCount
     * then returns 0.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the holder is created,
                // because one holder is reused for many positions.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 when playlist is null,
        // so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the uri; for example, a track titled "" shows its
        // uri.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // NORMAL is set as well as BOLD because a recycled row keeps the typeface of the item it
        // showed before.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }
}
