/*
 * Shows one artist's songs grouped by album in an expandable list, and a tap on a song hands that
 * album's songs and the song's index to the home view model's playSongs. onCreateView selects the
 * artist by the "position" argument from the view model's artist list, keeps the songs whose
 * artist matches, and passes them to refreshList. refreshList groups them into mAlbumMap and
 * rebuilds mAlbums, the group order that both the adapter and the child click listener read.
 * backpressed puts the artist list back in the pager with the same position.
 */
package com.callaza.horizon.ui.artist;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.callaza.horizon.Adapters.ArtistDetailFragmentAdapter;
import com.callaza.horizon.R;
import com.callaza.horizon.interfaces.FragmentChangeListener;
import com.callaza.horizon.models.Artist;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.ui.home.HomeViewModel;
import com.callaza.horizon.ui.home.NewHomeActivity;

import model.PageItem;
import pages.PageType;

import java.util.ArrayList;
import java.util.HashMap;

public class ArtistDetailFragment extends Fragment {

    private ArrayList<String> mAlbums;
    private HashMap<String, ArrayList<Song>> mAlbumMap;
    private ExpandableListView mListView;
    private ArtistDetailFragmentAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private FragmentChangeListener mListener;

    private int mPosition;

    public ArtistDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final View rootView = inflater.inflate(R.layout.activity_artist_detail, container, false);
        mListView = (ExpandableListView) rootView.findViewById(R.id.list_expandable);

        // The map and group list persist while the fragment object lives, so a rebuilt view keeps
        // earlier groups and refreshList only adds new songs.
        if (mAlbumMap == null) {
            mAlbumMap = new HashMap<>();
        }

        if (mAlbums == null) {
            mAlbums = new ArrayList<>();
        }

        // Requires a "position" argument, which indexes the view model's artist list.
        mPosition = getArguments().getInt("position");
        HomeViewModel viewModel = ((NewHomeActivity) getActivity()).getHomeViewModel();
        // The argument must be a valid index into the view model's artist list, or get throws
        // IndexOutOfBoundsException.
        String artistString = ((Artist) viewModel.getArtists().get(mPosition)).getArtist();
        // The artist's songs, from the view model's library.
        ArrayList<Song> artistSongs = new ArrayList<>();
        for (Song song : viewModel.getAllSongs()) {
            // Matching is an exact, case-sensitive string comparison of each song's artist with
            // the chosen name.
            if (song.getArtist().equals(artistString))
                artistSongs.add(song);
        }
        // The adapter is given mAlbums and mAlbumMap, which refreshList later fills in place
        // before calling notifyDataSetChanged.
        mAdapter = new ArtistDetailFragmentAdapter(getContext(), artistString, mAlbums, mAlbumMap);

        mListView.setAdapter(mAdapter);

        ExpandableListView.OnChildClickListener listener = new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView elv, View view, int groupPosition, int childPos, long l) {
                // groupPosition indexes mAlbums to get an album name, the map gives that album's
                // songs, and childPos is the tapped song's index within them.
                ArrayList<Song> songList = mAlbumMap.get(mAlbums.get(groupPosition));
                ((NewHomeActivity) getActivity()).getHomeViewModel().playSongs(songList, childPos);
                // Returning false reports the click as not handled.
                return false;
            }
        };

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        // Places the group indicator between 80dp and 10dp in from the screen's right edge,
        // converted to pixels.
        mListView.setIndicatorBounds(width - GetPixelFromDips(80), width - GetPixelFromDips(10));

        mListView.setOnChildClickListener(listener);
        refreshList(artistSongs);
        return rootView;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 gives 27.5
     * + 0.5 = 28.
     */
    public int GetPixelFromDips(float dips) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Groups songs by album name, keeping first-seen order within each album, and skips a song
     * when its album's list already contains an equal one by Song.equals, so repeated refreshes
     * don't duplicate entries.
     */
    public void mapSongsToArtists(ArrayList<Song> songList){
        ArrayList<Song> songs;
        for(Song song: songList){
            String album = song.getAlbum();
            if(mAlbumMap.containsKey(album)){
                songs = mAlbumMap.get(album);
                if(!songs.contains(song))
                    songs.add(song);
            } else {
                songs = new ArrayList<>();
                songs.add(song);
                mAlbumMap.put(album, songs);
            }
        }
    }

    public void setFragmentChangeListener(FragmentChangeListener l){
        this.mListener = l;
    }

    public void refreshList(ArrayList<Song> songList){
        mapSongsToArtists(songList);
        // Group order follows the HashMap's key iteration, which is not the songs' order and can
        // change as albums are added; rebuilding mAlbums every time keeps groupPosition lookups in
        // step with the map.
        mAlbums.clear();
        for(String key: mAlbumMap.keySet()){
            mAlbums.add(key);
        }

        // With exactly one album, its group opens at once.
        if(mAlbums.size() == 1)
            mListView.expandGroup(0);


        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses getActivity() as a NewHomeActivity, so it must be called while the fragment is attached
     * to one.
     */
    public void backpressed(){

        // The position is passed back so the list can restore it.
        Bundle bundle = new Bundle();
        bundle.putInt("position", mPosition);
        ((NewHomeActivity) getActivity()).replacePagerItem(PageType.ARTISTS_DETAIL, new PageItem(PageType.ARTISTS, bundle));
    }
}
