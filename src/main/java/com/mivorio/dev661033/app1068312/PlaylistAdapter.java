/*
 * Adapts a Playlist to RecyclerView rows inflated from the layout id given at construction.
 * onCreateViewHolder attaches tap and context-menu handlers that look up the holder's position
 * when the event fires. onBindViewHolder fills each row, and setText hides any view left empty.
 * The playlist and cache controller can be swapped at any time, and each swap rebinds every row.
 */
package com.mivorio.dev661033.app1068312;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a playlist's tracks, one row each (row layouts have row_title, row_description and
 * row_status). The current track's row is activated and tells whether it plays; with a cache, the
 * other rows tell their download status. A tap plays a row; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case the list has no rows and getItem returns null.
     */
    private Playlist playlist;
    private CacheController cacheController;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is used because the row count and every row's contents may change.
        notifyDataSetChanged();
    }

    /** The cache whose statuses the rows show; null shows none. */
    public void setCacheController(CacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /** The track of a row, or null for a position outside the list. */
    public AudioItem getItem(int position) {
        // Checking isValidIndex first means a stale or out-of-range position yields null instead
        // of reaching playlist.getItem.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than when the holder is
                // created, because a recycled holder later shows other rows. Taps are ignored
                // while the holder has no adapter position.
                if (itemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same rule as the click handler: the menu is filled for the row's current
                // position, or not at all when there is none.
                if (contextMenuListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // Positions with no track leave the row's views untouched.
            return;
        }
        // An empty title falls back to the uri, so the row never loses its main label.
        setText(holder.title, item.title.length() > 0 ? item.title : item.uri);
        setText(holder.description, item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Only the current row gets a playback label, and it is empty unless the state is
        // Preparing, Playing or Paused.
        String status = current ? stateText(playlist.state) : "";
        // Any row still without a status, including a current row that is not playing, shows its
        // cache status instead.
        if (status.length() == 0 && cacheController != null) {
            CacheItem.CacheState cached = cacheController.getStatus(item.uri);
            // A null or NONE cache state gives an empty string, which hides the status view.
            status = (cached != null && cached != CacheItem.CacheState.NONE) ? cached.getLabel(context).toString() : "";
        }
        setText(holder.status, status);
        // Parsing is skipped when the layout has no date view. A date that fails to parse is shown
        // as the raw pubDate text.
        Date date = holder.date != null ? DateParser.parse(item.pubDate) : null;
        setText(holder.date, date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH) : item.pubDate);
        // Seconds are converted to milliseconds, so 90 becomes 90000. A zero or negative length
        // hides the view.
        setText(holder.duration, item.durationSeconds > 0 ? TimeFormat.format(item.durationSeconds * 1000) : "");
    }

    /**
     * Any other state returns an empty string, which lets the cache status take the slot.
     */
    private String stateText(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return context.getString(R.string.row_preparing);
            case Playing:
                return context.getString(R.string.row_playing);
            case Paused:
                return context.getString(R.string.row_paused);
            default:
                return "";
        }
    }

    /** Sets the text; an empty text hides the view. */
    private static void setText(TextView view, String text) {
        // A null view means the row layout lacks that id, and the value is silently dropped.
        if (view != null) {
            view.setText(text);
            // GONE removes the view from layout, so an empty field takes no space.
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;
        /** Publication date and length; only podcast rows have them. */
        final TextView date;
        final TextView duration;

        /**
         * Ids missing from the inflated layout leave their fields null, and setText skips those
         * fields.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            date = (TextView) row.findViewById(R.id.row_date);
            duration = (TextView) row.findViewById(R.id.row_duration);
        }
    }
}
