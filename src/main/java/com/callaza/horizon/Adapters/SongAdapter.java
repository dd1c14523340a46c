/*
 * Adapts either a list of songs or a list of albums to a RecyclerView. When the song list is null,
 * each row is a grid cell with album art and title; otherwise each row shows art, title and
 * artist. Art is loaded through Picasso from a cached file named after the album title when that
 * file exists, or else from the item's own art source. Filtering always searches the song list
 * given to the constructor, and its result replaces the displayed list, is passed to the fragment
 * and redraws every row. All list rows share one MultiSelector, so what a tap does depends on
 * whether selection mode is on.
 */
package com.callaza.horizon.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callaza.horizon.Constants;
import com.callaza.horizon.R;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.CustomOnLongClickListener;
import com.callaza.horizon.models.Album;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.ui.AllSongsFragment;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Recycler view adapter class for list of songs
 * this adapter operates on 2 arraylists. if the song list is null, albums will be populated
 * along with album art and album title into the grid view holder object. otherwise songs
 * will be displayed in a list along with album art, title and artist
 *
 * Filtering and fast scroller section names have been also implemented
 * */
public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, FastScrollRecyclerView.SectionedAdapter{
    private static final int SEARCH_ROW = 3;
    private static String TAG = SongAdapter.class.getSimpleName();
    /**
     * Albums shown in grid mode, which is chosen whenever mSongList is null.
     */
    private ArrayList<Album> mAlbumList = null;
    private ArrayList<Song> mSongList = null;
    Context mContext;
    /**
     * The song list captured at construction. The filter always searches it and
     * setSongListToOriginal restores it, while updateSongList and setSongList leave it unchanged.
     */
    private ArrayList<Song> mOriginalSongList = null;
    /**
     * Receives each filtered list in publishResults, so setFragment has to be called before any
     * filter result is published.
     */
    private AllSongsFragment mFragment;
    private SongFilter mFilter;
    private boolean searchClicked = false;
    private boolean userInMiddleOfSearch = false;
    private CustomOnClickListener mOnItemClickListener;
    private CustomOnLongClickListener mOnItemLongClickListener;
    private static final int SHUFFLE_ROW = 1;
    private static final int SONG_ROW = 2;
    /**
     * Static, so every adapter instance shares one queue.
     */
    private static RequestQueue mRequstQueue;
    /**
     * Records selected row positions; each ListViewHolder registers itself with it in its
     * constructor.
     */
    private MultiSelector mMultiSelector = new MultiSelector();


    /**
     * Both song fields start as the same list object, so the displayed list and the filter source
     * stay one list until a filter result or a setter replaces mSongList.
     */
    public SongAdapter(Context context, ArrayList<Album> albumList, ArrayList<Song> songList) {
        mContext = context;
        mAlbumList = albumList;
        mSongList = songList;
        mOriginalSongList = songList;
        // One queue, on the application context, serves every adapter, so no adapter leaves
        // dispatcher threads of its own running.
        if (mRequstQueue == null) {
            mRequstQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * The layout follows the current mode rather than viewType: a null song list inflates the
     * album grid cell, otherwise the song row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(mSongList == null) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_row, parent, false);
            holder = new GridViewHolder(v);
        }else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_row, parent, false);
            holder = new ListViewHolder(v);
        }
        return holder;
    }

    public void setFragment(AllSongsFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Every position reports SONG_ROW, so RecyclerView treats all rows as a single view type.
     */
    @Override
    public int getItemViewType(int position) {
        int row;
        row = SONG_ROW;
        return row;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // The fast-scroll label is the first character of the song's (or, in album mode, the
        // album's) title, e.g. "Yesterday" gives "Y"; an empty title gives "".
        String title = mSongList!=null?mSongList.get(position).getTitle():mAlbumList.get(position).getTitle();
        return title.isEmpty()?title:title.substring(0, 1);
    }

    /**
     * Replaces only the displayed list. No notify call is made here, and the filter source is
     * untouched.
     */
    public void updateSongList(ArrayList<Song> songList) {
        mSongList = songList;
    }

    public void updateAlbumList(ArrayList<Album> albumList) {
        mAlbumList = albumList;
    }

    /**
     * Binds the text first, then starts an asynchronous Picasso load that shows the placeholder
     * until the image arrives.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(mSongList == null) {
            GridViewHolder mHolder = (GridViewHolder)holder;
            Album currentAlbum = mAlbumList.get(position);
            mHolder.albumTitle.setText(currentAlbum.getTitle());
            // A file in the app's album-art directory named after the album title takes priority
            // over the album's own art source.
            File f = new File(Constants.APP_DIR_PATH_FOR_ALBUM_ART + currentAlbum.getTitle());
            if(f.exists()){
                Picasso.with(mContext)
                        .load(f)
                        .placeholder(R.drawable.placeholder)
                        .resize(190, 190)
                        .centerCrop()
                        .into(mHolder.albumArt);
            }
            else{
                Picasso.with(mContext)
                        .load(currentAlbum.getAlbumArt())
                        .placeholder(R.drawable.placeholder)
                        .resize(190, 190)
                        .centerCrop()
                        .into(mHolder.albumArt);
            }
        }else {
            ListViewHolder mHolder = (ListViewHolder) holder;
            Song currentSong = mSongList.get(position);
            mHolder.albumTitle.setText(currentSong.getTitle());
            mHolder.albumArtist.setText(currentSong.getArtist());
            // In song mode the cached file is looked up by the song's album name, so all songs of
            // one album share that image.
            File f = new File(Constants.APP_DIR_PATH_FOR_ALBUM_ART + currentSong.getAlbum());
            if(f.exists()){
                Picasso.with(mContext)
                        .load(f)
                        .placeholder(R.drawable.placeholder)
                        .resize(190, 190)
                        .centerCrop()
                        .into(mHolder.albumImage);
            }
            else{
                // Falls back to the song's own art source, resized to 70x70 instead of the 190x190
                // used for a cached file.
                Picasso.with(mContext)
                        .load(currentSong.getAlbumArt())
                        .placeholder(R.drawable.placeholder)
                        .resize(70, 70)
                        .centerCrop()
                        .into(mHolder.albumImage);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts albums whenever an album list is present, and songs otherwise.
        return mAlbumList == null?mSongList.size():mAlbumList.size();
    }

    /**
     * Turns selection mode on, so taps on list rows toggle their selection instead of opening the
     * item.
     */
    public void initiateMultiSelect() {
        mMultiSelector.setSelectable(true);
    }

    /**
     * Clears the selections before leaving selection mode, so getSelectedRows then reports no
     * stale positions.
     */
    public void stopMultiSelect() {
        mMultiSelector.clearSelections();
        mMultiSelector.setSelectable(false);
    }

    public void setSongList(ArrayList<Song> songList) {
        mSongList = songList;
    }

    /**
     * Returns the positions MultiSelector recorded as rows were toggled while selection mode was
     * on.
     */
    public List<Integer> getSelectedRows() {
        return mMultiSelector.getSelectedPositions();
    }

    /**
     * Grid cell for album mode. A click on its frame passes the cell's layout position to the item
     * click listener, if one is set.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView albumArt;
        public TextView albumTitle;
        public FrameLayout albumHolder;

        public GridViewHolder(View itemView) {
            super(itemView);
            albumHolder = (FrameLayout)itemView.findViewById(R.id.album_holder);
            albumArt = (ImageView)albumHolder.findViewById(R.id.grid_album_art);
            albumTitle = (TextView)albumHolder.findViewById(R.id.grid_album_title);
            albumHolder.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mOnItemClickListener != null){
                mOnItemClickListener.onItemClick(itemView, getLayoutPosition());
            }
        }
    }

    /**
     * List row whose background swaps while it is selected. A tap reaches the click listener only
     * when MultiSelector does not consume it, and a long press always reports the position to the
     * long-click listener.
     */
    public class ListViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener{
        public ImageView albumImage;
        public TextView albumTitle, albumArtist;
        public RelativeLayout songHolder;

        public ListViewHolder(View itemView) {
            super(itemView, mMultiSelector);
            songHolder = (RelativeLayout)itemView.findViewById(R.id.song_holder);
            albumImage = (ImageView)songHolder.findViewById(R.id.album_image);
            albumTitle = (TextView)songHolder.findViewById(R.id.album_title);
            albumArtist = (TextView)songHolder.findViewById(R.id.album_artist);
            songHolder.setOnClickListener(this);
            songHolder.setOnLongClickListener(this);
        }

        @Override
        public void setSelectionModeBackgroundDrawable(Drawable selectionModeBackgroundDrawable) {
            super.setSelectionModeBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.multiselect_background));
        }

        @Override
        public void onClick(View v) {
            // tapSelection returns true when selection mode is on and the tap toggled this row, so
            // normal item clicks are suppressed while selecting.
            if(mOnItemClickListener != null && !mMultiSelector.tapSelection(this)){
                mOnItemClickListener.onItemClick(itemView, getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(mOnItemLongClickListener != null){
                mOnItemLongClickListener.onLongClick(itemView, getLayoutPosition());
            }
            // Returning true marks the long press as handled, so no click is delivered after it.
            return true;
        }

    }

    public void setOnitemClickListener(CustomOnClickListener onitemClickListener) {
        mOnItemClickListener = onitemClickListener;
    }

    public void setOnLongClickListener(CustomOnLongClickListener onLongClickListener) {
        mOnItemLongClickListener = onLongClickListener;
    }

    /**
     * Returns the same list object the adapter holds, not a copy.
     */
    public ArrayList<Song> getOriginalList() {
        return mOriginalSongList;
    }

    public void setSongListToOriginal() {
        mSongList = mOriginalSongList;
    }

    @Override
    public Filter getFilter() {
        if(mFilter == null){
            mFilter = new SongFilter();
        }
        return mFilter;
    }

    private class SongFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResult = new FilterResults();
            String search = constraint != null ? constraint.toString().toLowerCase() : "";
            ArrayList<Song> songList = mOriginalSongList;
            if(constraint != null && songList != null && constraint.length() > 0){
                ArrayList<Song> filterList = new ArrayList<>();
                for(int i = 0; i < songList.size(); i++){
                    if(songList.get(i).getFilterString().toLowerCase().contains(search)){
                        Song song = songList.get(i);
                        filterList.add(song);
                    }
                }
                filterResult.count = filterList.size();
                filterResult.values = filterList;
            }
            else{
                filterResult.count = songList.size();
                filterResult.values = songList;
            }
            return filterResult;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            mSongList = (ArrayList<Song>)filterResults.values;
            mFragment.updateList(mSongList);
            notifyDataSetChanged();
        }
    }
}
