/*
 * Feeds a RecyclerView with one row per playlist name plus one extra row at the end for creating a
 * playlist. The view type, the holder and the layout all depend on whether a position equals the
 * list size. A tap on either kind of row goes to the same click listener, along with the row view
 * and its layout position. Only playlist rows pass long clicks on.
 */
package com.callaza.horizon;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.CustomOnLongClickListener;
import com.callaza.horizon.models.Playlist;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    ArrayList<Playlist> mList;
    private CustomOnClickListener mOnItemClickListener;
    private CustomOnLongClickListener mOnLongClickListener;

    private static final int TYPE_LIST = 1;
    private static final int TYPE_CREATE_PLAYLIST = 2;

    /**
     * The list must not be null, because getItemViewType and getItemCount read its size.
     */
    public PlaylistAdapter(Context context, ArrayList<Playlist> playlist) {
        mContext = context;
        mList = playlist;
    }

    @Override
    public int getItemViewType(int position) {

        // With three playlists, positions 0 to 2 are playlist rows and position 3 is the create
        // row.
        if (position == mList.size()) {
            return TYPE_CREATE_PLAYLIST;
        } else {
            return TYPE_LIST;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == TYPE_CREATE_PLAYLIST) {
            v = LayoutInflater.from(mContext).inflate(R.layout.create_playlist_row, parent, false);
            viewHolder = new CreatePlaylistViewHolder(v);
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.playlist_row, parent, false);
            viewHolder = new PlaylistViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This guard stops the create row, whose position equals the list size, from being cast to
        // PlaylistViewHolder, which would throw.
        if (position < mList.size()) {
            ((PlaylistViewHolder) holder).playlistTitle.setText(mList.get(position).getName());
        }
    }

    /**
     * Only the reference is swapped and no change is signalled, so the visible rows update only
     * after a later notify call.
     */
    public void setPlaylist(ArrayList<Playlist> list) {
        mList = list;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the create row, so an empty list still shows one row.
        return mList.size() + 1;
    }

    /**
     * The listener is read when a click happens, so setting it after the rows are bound still
     * takes effect.
     */
    public void setOnitemClickListener(CustomOnClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnLongClickListener(CustomOnLongClickListener listener) {
        mOnLongClickListener = listener;
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView playlistTitle;
        public LinearLayout playlistholder;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            playlistholder = (LinearLayout) itemView
                    .findViewById(R.id.playlist_holder);
            playlistTitle = (TextView) itemView
                    .findViewById(R.id.playlist_title);
            // The listeners are attached to the inner layout, not to itemView, so taps outside
            // that layout do nothing.
            playlistholder.setOnClickListener(this);
            playlistholder.setOnLongClickListener(PlaylistViewHolder.this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // A click fired before a layout pass can carry a stale or NO_POSITION index.
                mOnItemClickListener.onItemClick(itemView, getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mOnLongClickListener != null) {
                mOnLongClickListener.onLongClick(itemView, getLayoutPosition());
            }
            // Returns true even when no listener is set, so the long press is always consumed.
            return true;
        }
    }

    public class CreatePlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView plusImageView;
        public LinearLayout createPlaylist;

        public CreatePlaylistViewHolder(View itemView) {
            super(itemView);

            createPlaylist = (LinearLayout) itemView
                    .findViewById(R.id.create_playlist);
            plusImageView = (ImageView) itemView.findViewById(R.id.create_playlist_plus_image);
            // Tints the plus icon white.
            int fillColor = Color.parseColor("#ffffff");
            plusImageView.setColorFilter(fillColor);
            createPlaylist.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The create row reports position equal to the playlist count, which lets a shared
                // listener tell it apart from playlist rows.
                mOnItemClickListener.onItemClick(itemView, getLayoutPosition());
            }

        }
    }
}
