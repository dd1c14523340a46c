/*
 * Shows the home view model's artists in a one-column grid and rebuilds that list whenever the
 * view model's song list changes. A tap replaces this page in the activity's pager with an artist
 * detail page, passing the tapped position. refreshList swaps in a new list and pushes it to the
 * adapter once one exists, and a list stored before the view is built is used at creation. An
 * optional "position" argument scrolls back to that row, as sent by
 * ArtistDetailFragment.backpressed.
 */
package com.callaza.horizon.ui;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callaza.horizon.Adapters.ArtistViewAdapter;
import com.callaza.horizon.R;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.FragmentChangeListener;
import com.callaza.horizon.models.Artist;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.ui.home.HomeViewModel;
import com.callaza.horizon.ui.home.NewHomeActivity;

import model.PageItem;
import pages.PageType;

import java.util.ArrayList;
import java.util.List;

public class ArtistsFragment extends Fragment{

    private static final String TAG = ArtistsFragment.class.getSimpleName();
    private ArrayList<Artist> mArtistList;
    private RecyclerView mRecyclerView;
    private ArtistViewAdapter mArtistAdapter;
    private FragmentChangeListener mListener;

    Context mContext;

    public ArtistsFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mContext = getContext();
        // The arguments are one span and orientation value 1, which is
        // StaggeredGridLayoutManager.VERTICAL.
        StaggeredGridLayoutManager mStaggerGridLayoutManager = new StaggeredGridLayoutManager(1, 1);
        // Keeps a list that refreshList stored before the view existed. Otherwise it takes the
        // view model's list.
        final HomeViewModel viewModel = ((NewHomeActivity) getActivity()).getHomeViewModel();
        if (mArtistList == null)
            mArtistList = viewModel.getArtists();
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.album_list);
        mRecyclerView.setLayoutManager(mStaggerGridLayoutManager);

        // The adapter starts with the current list; later lists reach it through updateArtistList
        // in refreshList.
        mArtistAdapter = new ArtistViewAdapter(mContext, mArtistList);

        CustomOnClickListener listener = new CustomOnClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The artist's detail takes this page's place, with the row's position.
                Bundle bundle = new Bundle();
                // ArtistDetailFragment reads this key as an index into the view model's artist
                // list, so the adapter's row order must match that list.
                bundle.putInt("position", position);
                ((NewHomeActivity) getActivity()).replacePagerItem(PageType.ARTISTS, new PageItem(PageType.ARTISTS_DETAIL, bundle));
            }
        };

        mArtistAdapter.setOnitemClickListener(listener);
        mRecyclerView.setAdapter(mArtistAdapter);
        // The list follows the library as it loads.
        viewModel.getSongList().observe(getViewLifecycleOwner(), new Observer<List<Song>>() {
            @Override
            public void onChanged(List<Song> songs) {
                // The songs passed in are not used; the artists are fetched again from the view
                // model.
                refreshList(viewModel.getArtists());
            }
        });

        Bundle args = getArguments();
        // If arguments exist but lack the key, getInt yields 0 and the list stays at the top.
        if(args != null) {
            int position = getArguments().getInt("position");
            mStaggerGridLayoutManager.scrollToPosition(position);
        }

        return rootView;
    }

    public void setFragmentChangeListener(FragmentChangeListener l){
        this.mListener = l;
    }

    /**
     * May run before onCreateView: the list is only stored while the adapter is still null, and
     * onCreateView then uses it.
     */
    public void refreshList(ArrayList<Artist> artistList){
        mArtistList = artistList;
        if(mArtistAdapter != null){
            mArtistAdapter.updateArtistList(mArtistList);
            mArtistAdapter.notifyDataSetChanged();
        }
    }
}
