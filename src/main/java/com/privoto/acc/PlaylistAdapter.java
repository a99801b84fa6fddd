/*
 * Binds each row to the playlist item at the same index and tints it from the playlist's current
 * index and player state, so the screen calls setPlaylist to rebind every row after the list
 * changes. ViewHolder forwards taps to the click listener. On a long press it lets the menu
 * listener add its entries first, and addCacheEntries then appends download and playback entries
 * read from the audio cache map.
 */
package com.privoto.acc;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title and description, with the current track highlighted
 * by the player's state. A tap plays the row and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Translucent ARGB tints for the current row while playing, while paused, and otherwise; all
     * other rows are transparent.
     */
    private static final int PLAYING_COLOR = 0x3300C853;
    private static final int PAUSED_COLOR = 0x33FF9800;
    private static final int CURRENT_COLOR = 0x22000000;

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is never called without
     * a playlist.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, int rowLayoutResId)
    {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in length and in its current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Every bind sets a color, transparent included, because a recycled view keeps the
        // background of the row it showed before.
        int color = Color.TRANSPARENT;
        if (position == playlist.getCurrentIndex())
        {
            switch (playlist.playerState)
            {
                case Playing:
                    color = PLAYING_COLOR;
                    break;
                case Paused:
                    color = PAUSED_COLOR;
                    break;
                default:
                    color = CURRENT_COLOR;
                    break;
            }
        }
        holder.itemView.setBackgroundColor(color);
    }

    /**
     * The entries the screens handle but do not add (groups 11-19), as far as they apply to the
     * row: its download, the playing track and a stored copy or saved position.
     */
    private void addCacheEntries(ContextMenu menu, int position, AudioItem item)
    {
        // When the service returns no map, lookups go to AudioCacheMap.EMPTY instead.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        CacheItem cached = (cache != null ? cache : AudioCacheMap.EMPTY).getItem(item.url);
        // QUEUED and DOWNLOADING both count as a download under way, which adds cancel and leaves
        // out the download entries.
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED
                || cached.state == CacheItem.CacheState.DOWNLOADING;
        boolean current = position == playlist.getCurrentIndex();
        boolean playing = current && playlist.playerState == AudioService.PlayerState.Playing;
        boolean paused = current && playlist.playerState == AudioService.PlayerState.Paused;

        // Download entries appear only for an item that can be downloaded, is not live, and has
        // neither a finished copy nor a download under way.
        if (item.isDownloadable() && !item.mediaType.isLive() && !cached.complete && !downloading)
        {
            // The group id tells the screens which action was picked, and the item id carries the
            // row position.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        // Exactly one of the two play entries is always added.
        if (cached.complete)
            menu.add(14, position, 0, R.string.audio_context_menu_play_download);
        else
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        if (playing)
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        // Stop appears for a playing or paused current row, and pause only while it plays.
        if (playing || paused)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        // Reset applies to the current row, or to any row whose cached progress is above zero.
        if (current || cached.progress > 0)
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        if (cached.complete)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // The listener's entries come first; with NO_POSITION getItem gives null, so only the
            // listener's entries appear.
            menuListener.onCreateContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item != null)
                addCacheEntries(menu, position, item);
        }
    }
}
