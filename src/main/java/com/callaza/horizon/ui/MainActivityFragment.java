/*
 * Shows albums in a vertical staggered grid with two columns in portrait and three otherwise,
 * taking them from MainActivity unless refreshList stored a list first. A tap on an album, or a
 * call to performClick, reports code 1 and the album's position to the FragmentChangeListener set
 * with setFirstFragmentListener, so that listener must be set before either happens. An optional
 * "position" argument restores the scroll.
 */
package com.callaza.horizon.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callaza.horizon.Adapters.SongAdapter;
import com.callaza.horizon.MainActivity;
import com.callaza.horizon.R;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.FragmentChangeListener;
import com.callaza.horizon.models.Album;

import java.util.ArrayList;

public class MainActivityFragment extends Fragment {

    private static final String TAG = MainActivityFragment.class.getSimpleName();
    private ArrayList<Album> mAlbumList;
    private RecyclerView mRecyclerView;
    private static final int NUM_OF_COLUMNS = 2;
    private StaggeredGridLayoutManager mStaggerGridLayoutManager;
    private SongAdapter mSongAdapter;
    private FragmentChangeListener mListener;

    Context mContext;

    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mContext = getContext();

        int orientation = getActivity().getResources().getConfiguration().orientation;
        // Landscape, and any orientation other than portrait, gets one extra column.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            mStaggerGridLayoutManager = new StaggeredGridLayoutManager(NUM_OF_COLUMNS, StaggeredGridLayoutManager.VERTICAL);
        } else{
            mStaggerGridLayoutManager = new StaggeredGridLayoutManager(NUM_OF_COLUMNS + 1, StaggeredGridLayoutManager.VERTICAL);
        }
        if (mAlbumList == null){
            mAlbumList = ((MainActivity) getActivity()).getAllAlbums();
        }

        // SongAdapter receives the album list and null for its third argument.
        mSongAdapter = new SongAdapter(mContext, mAlbumList, null);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.album_list);
        mRecyclerView.setLayoutManager(mStaggerGridLayoutManager);

        Bundle args = getArguments();
        if(args != null) {
            int position = getArguments().getInt("position");
            // An odd position is rounded down to the even one below it, so 7 becomes 6 while 6
            // stays 6.
            if (position % 2 != 0)
                position--;
            mStaggerGridLayoutManager.scrollToPosition(position);

        }

        getActivity().getSupportFragmentManager();

        CustomOnClickListener listener = new CustomOnClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The first argument is fixed at 1 and the second is the tapped album's position.
                mListener.onSwitchToNextFragment(1, position);
            }
        };

        mSongAdapter.setOnitemClickListener(listener);
        mRecyclerView.setAdapter(mSongAdapter);

        return rootView;
    }

    public void setFirstFragmentListener(FragmentChangeListener l){
        this.mListener = l;
    }

    /**
     * May run before onCreateView; the list is then only stored and is used when the view is
     * built.
     */
    public void refreshList(ArrayList<Album> albumList){
        mAlbumList = albumList;
        if(mSongAdapter != null){
            mSongAdapter.updateAlbumList(mAlbumList);
            mSongAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Triggers the same switch as a tap without needing a view; mListener must already be set.
     */
    public void performClick(int pos){
        mListener.onSwitchToNextFragment(1, pos);
    }
}
