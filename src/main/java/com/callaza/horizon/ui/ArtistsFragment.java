package com.callaza.horizon.ui;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callaza.horizon.Adapters.ArtistViewAdapter;
import com.callaza.horizon.MainActivity;
import com.callaza.horizon.R;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.FragmentChangeListener;
import com.callaza.horizon.models.Artist;

import java.util.ArrayList;

public class ArtistsFragment extends Fragment{

    private static final String TAG = ArtistsFragment.class.getSimpleName();
    private ArrayList<Artist> mArtistList;
    private RecyclerView mRecyclerView;
    private ArtistViewAdapter mSongAdapter;
    private FragmentChangeListener mListener;

    Context mContext;

    public ArtistsFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mContext = getContext();
        // One span with orientation 1, which is StaggeredGridLayoutManager.VERTICAL: a single
        // vertical column.
        StaggeredGridLayoutManager mStaggerGridLayoutManager = new StaggeredGridLayoutManager(1, 1);
        // Keeps a list that refreshList stored before the view existed. Otherwise it takes the
        // activity's list.
        if (mArtistList == null)
            mArtistList = ((MainActivity) getActivity()).getAllArtists();
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.album_list);
        mRecyclerView.setLayoutManager(mStaggerGridLayoutManager);

        mSongAdapter = new ArtistViewAdapter(mContext, mArtistList);

        CustomOnClickListener listener = new CustomOnClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Code 3 tells the listener the click came from the artist list.
                mListener.onSwitchToNextFragment(3, position);
            }
        };

        mSongAdapter.setOnitemClickListener(listener);
        mRecyclerView.setAdapter(mSongAdapter);

        // The optional "position" argument restores the scroll position when coming back from
        // artist detail.
        Bundle args = getArguments();
        if(args != null) {
            int position = getArguments().getInt("position");
            mStaggerGridLayoutManager.scrollToPosition(position);
        }

        return rootView;
    }

    public void setFragmentChangeListener(FragmentChangeListener l){
        this.mListener = l;
    }

    public void refreshList(ArrayList<Artist> albumList){
        mArtistList = albumList;
        // The adapter is null until onCreateView runs. The list is still kept so that method can
        // use it.
        if(mSongAdapter != null){
            mSongAdapter.updateArtistList(mArtistList);
            mSongAdapter.notifyDataSetChanged();
        }
    }
}
