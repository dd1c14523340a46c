/*
 * Shows songs in a RecyclerView with a checkbox per row and collects the songs the user ticks. Two
 * boolean arrays run parallel to mSongList: mCheckedRows holds each row's tick, and
 * shouldCheckDisable locks rows whose song id is among the ids passed in. Locked rows start
 * checked and cannot be changed. Binding reads these arrays into the checkbox and each click
 * writes the new state back, so the state survives row recycling. getCheckedItems reads the ticked
 * songs out in list order.
 */
package com.callaza.horizon.Adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callaza.horizon.Constants;
import com.callaza.horizon.R;
import com.callaza.horizon.Utility;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.views.CustomTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * SelectSongViewAdapter displays a song list with checkboxes so the user can pick songs.
 * Songs whose ids are already present are shown checked and cannot be unchecked.
 * SongLists are stored in ArrayList. SelectSongListView implemented as a ViewHolder.
 */

public class SelectSongViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Song> mSongList;
    private CustomOnClickListener mOnItemClickListener;
    private boolean[] mCheckedRows;
    private boolean[] shouldCheckDisable;
    /**
     * May be null or empty, in which case no row starts checked or locked.
     */
    private long[] mAlreadyPresentSongIds;
    private static String TAG = SelectSongViewAdapter.class.getSimpleName();

    Context mContext;

    public SelectSongViewAdapter(Context context,ArrayList<Song> songList,long[] songIds){
        mContext = context;
        mSongList =songList;
        mAlreadyPresentSongIds = songIds;
        // Both arrays are sized once from the list, so the list must keep its length for their
        // indexes to stay in range.
        mCheckedRows = new boolean[songList.size()];
        shouldCheckDisable = new boolean[songList.size()];
        checkExisitingSongs();
    }

    private void checkExisitingSongs(){

        if(mAlreadyPresentSongIds == null || mAlreadyPresentSongIds.length == 0){
            return;
        }
        for(int i=0;i < mSongList.size();i++){
            long id = mSongList.get(i).getId();
            // A match both ticks the row and locks it: for ids {5} and a song with id 5 at index
            // 2, index 2 is set in both arrays.
            if(Utility.doesIdMatch(mAlreadyPresentSongIds,id)){
                mCheckedRows[i] = true;
                shouldCheckDisable[i] = true;
            }
        }
    }

    public void selectAll(){
        // Locked rows are already true, so filling every entry with true leaves them consistent.
        Arrays.fill(mCheckedRows,true);
        notifyDataSetChanged();
    }

    public void unselectAll(){
        Arrays.fill(mCheckedRows,false);
        // Re-applying the present ids after clearing keeps locked rows checked, so unselecting
        // never drops a song that was already present.
        checkExisitingSongs();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_song_row,parent,false);
        return new SelectSongListView(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectSongListView selectSongListView = (SelectSongListView)holder;
        Song currentSong = mSongList.get(position);
        selectSongListView.artist.setText(currentSong.getArtist());
        selectSongListView.songTitle.setText(currentSong.getTitle());
        File file = new File(Constants.APP_DIR_PATH_FOR_ALBUM_ART+currentSong.getAlbum());
        // A cached file under the album art directory, named by the song's album, is used when it
        // exists; otherwise the song's own album art is loaded, and each source is resized and
        // center-cropped.
        if(file.exists()){
            Picasso.with(mContext).load(file).placeholder(R.drawable.placeholder)
                    .resize(190, 190).centerCrop()
                    .into(selectSongListView.albumArt);
        }else{
            Picasso.with(mContext).load(currentSong.getAlbumArt()).placeholder(R.drawable.placeholder)
                    .resize(150, 150).centerCrop()
                    .into(selectSongListView.albumArt);
        }

        // The click listener reads the row index back from this tag, so it knows which entry of
        // mCheckedRows to update.
        selectSongListView.checkbox.setTag(new Integer(position));
        selectSongListView.checkbox.setChecked(mCheckedRows[position]);
        // Locked rows get a disabled checkbox so the user cannot untick them.
        selectSongListView.checkbox.setEnabled(!shouldCheckDisable[position]);
        selectSongListView.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                int clickedPos = (Integer) cb.getTag();
                // Copies the checkbox state after the click into the array, so binding the row
                // again later restores it.
                if (cb.isChecked()) {
                    mCheckedRows[clickedPos] = true;
                } else {
                    mCheckedRows[clickedPos] = false;
                }
            }
        });
    }

    public ArrayList<Song> getCheckedItems(){
        ArrayList<Song> list = new ArrayList<>();

        // Locked songs count as checked, so they are returned as well.
        for (int i = 0; i < mCheckedRows.length; i++) {
            if (mCheckedRows[i]) {
                Song song = mSongList.get(i);
                list.add(song);
            }
        }
        return list;
    }

    @Override
    public int getItemCount()
    {
        return mSongList.size();
    }

    public class SelectSongListView extends RecyclerView.ViewHolder
    {

        public RelativeLayout selectSongRow;
        public ImageView albumArt;
        public CustomTextView artist;
        public CheckBox checkbox;
        public CustomTextView songTitle;

        public SelectSongListView(View itemView)
        {
            super(itemView);
            selectSongRow = (RelativeLayout)itemView.findViewById(R.id.select_song_row);
            // The child views are looked up inside the row layout found just above.
            albumArt = (ImageView)selectSongRow.findViewById(R.id.select_song_album_image);
            artist = (CustomTextView)selectSongRow.findViewById(R.id.select_song_artist);
            checkbox = (CheckBox)selectSongRow.findViewById(R.id.select_song_checkbox);
            songTitle = (CustomTextView)selectSongRow.findViewById(R.id.select_song_title);
        }
    }

}
