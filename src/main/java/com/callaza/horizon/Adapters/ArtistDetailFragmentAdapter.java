/*
 * Feeds an expandable list in which each group is one album of a single artist and each child is a
 * song of that album. mAlbums fixes the order of the groups. Every group position is turned into
 * an album title through mAlbums and then looked up in mAlbumMap to reach that album's songs.
 * Group headers show the album art of the album's first song, the artist title, the album title
 * and a song count. Child rows show a 1-based track number and the song title.
 */
package com.callaza.horizon.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.callaza.horizon.R;
import com.callaza.horizon.Utility;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.views.CustomTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ArtistDetailFragmentAdapter extends BaseExpandableListAdapter which controls the list displaying
 * the songs from each album of an artist. The data is stored in a HashMap where the key is
 * the album title and value is an ArrayList of songs for that particular Album.
 */
public class ArtistDetailFragmentAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private HashMap<String,ArrayList<Song>> mAlbumMap;
    private String mArtistTitle;
    /**
     * Orders the groups, and must hold the same titles as the keys of mAlbumMap, because
     * getGroupCount counts the map while every other lookup indexes this list.
     */
    private ArrayList<String> mAlbums;

    public ArtistDetailFragmentAdapter(Context c,String artist,ArrayList<String> albums
            ,HashMap<String,ArrayList<Song>> albumMap)
    {
        mContext = c;
        mArtistTitle = artist;
        mAlbumMap = albumMap;
        mAlbums = albums;
    }

    @Override
    public int getGroupCount() {
        return mAlbumMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mAlbumMap.get(mAlbums.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAlbums.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mAlbumMap.get(mAlbums.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so a child id is unique only within its group, and hasStableIds
        // returning false tells the list not to rely on them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Header view for an album
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = mAlbums.get(groupPosition);
        // A recycled convertView is reused and a row is only inflated when none is given, so every
        // field below is rebound each time to keep a reused header from showing stale data.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.artist_detail_row,null);
        }

        // Expects every album list to hold at least one song, since the first song supplies the
        // header art.
        Song song =  mAlbumMap.get(headerTitle).get(0);
        // The placeholder shown while the art loads is picked from groupPosition by
        // Utility.getPlaceHolder, so it can differ from one album header to the next.
        ImageView albumArt = (ImageView)convertView.findViewById(R.id.album_header_image);

        //Using album art from first song of the album with placeholder
        Picasso.with(mContext).load(song.getAlbumArt()).placeholder(Utility.getPlaceHolder(mContext, groupPosition)).into(albumArt);
        CustomTextView artist = (CustomTextView)convertView.findViewById(R.id.album_header_artist_title);
        artist.setText(mArtistTitle);

        CustomTextView album = (CustomTextView)convertView.findViewById(R.id.album_header_album_title);
        album.setText(headerTitle);

        CustomTextView numOfSongs = (CustomTextView)convertView.findViewById(R.id.album_header_num_of_songs);
        int size = mAlbumMap.get(headerTitle).size();
        String text;
        // For example, a size of 1 gives "1 Song" and a size of 3 gives "3 Songs".
        if(size == 1){
            text = "1"+" Song";
        }else{
            text = size+" Songs";
        }
        numOfSongs.setText(text);

        // Returns the view for the new row.
        return convertView;
    }

    /**
     * Row View for songs in an album.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.detail_song_row,null);
        }

        CustomTextView position = (CustomTextView)convertView.findViewById(R.id.detail_activity_row_count);
        // Evaluated left to right, so the int sum comes first: childPosition 0 becomes 1 and then
        // the text "1.".
        position.setText(childPosition + 1 + ".");

        CustomTextView songTitle = (CustomTextView)convertView.findViewById(R.id.detail_activity_row_song_title);
        songTitle.setText(mAlbumMap.get(mAlbums.get(groupPosition)).get(childPosition).getTitle());

        // Returns the view for the new row.
        return convertView;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every song row is selectable, so clicks on child rows are passed on to the list's child
        // click listener.
        return true;
    }

}
