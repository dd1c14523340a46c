/*
 * Shows one album's songs under a header, reading the library, the selected album id and its grid
 * position from the activity-scoped HomeViewModel when the view is created. onCreateView builds
 * the adapter over the songs list, finds the list and header views, and builds the row menu. It
 * then calls refreshList, which filters the library into songs, notifies the adapter and fills the
 * header through initHeader. The adapter and the menu both work on the same songs list, so
 * refreshList changes that list in place rather than replacing it. backpressed swaps this page for
 * the albums page and passes back the saved grid position.
 */
package com.callaza.horizon.ui.album;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callaza.horizon.R;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.ui.home.HomeViewModel;
import com.callaza.horizon.ui.home.NewHomeActivity;
import com.callaza.horizon.views.CustomTextView;

import java.util.ArrayList;
import java.util.List;

import adapters.SongAdapter;
import app.listeners.ActionListener;
import app.listeners.InterfaceItemListener;
import app.listeners.SkinsClickListener;
import menu.ContextMenu;
import menu.ContextMenuItem;
import model.PageItem;
import pages.PageType;
import utils.BitmapLoader;

/**
 * The album detail page, in the albums page's place: a header (art, artist, album, song count) and
 * the album's songs. A tap plays the album from that song; a long press shows the row menu.
 */
public class AlbumDetailFragment extends Fragment{

    /** The album's songs; the rows, taps and the row menu index into this list. */
    public ArrayList<Song> songs = new ArrayList<Song>();
    /** The row the menu was opened for. */
    public int selectedPosition;
    /**
     * The row menu, with action ids 2, 3 and 7; its choices go to an ActionListener built on this
     * fragment.
     */
    public ContextMenu contextMenu;
    private ImageView mAlbumArtView;
    private CustomTextView mAlbumTitle,mArtistTitle,mNumOfSongs;
    private SongAdapter mDetailViewListAdapter;

    private RecyclerView mSongListView;
    private static final String TAG = AlbumDetailFragment.class.getSimpleName();

    /**
     * Read once in onCreateView and handed back unchanged by backpressed.
     */
    private int mPosition;

    public AlbumDetailFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.detail_activity, container, false);

        HomeViewModel viewModel = getViewModel();

        // The album's position in the albums grid, handed back to it on Back.
        mPosition = viewModel.getSelectedAlbumPosition();

        // The adapter shows songs, which refreshList fills below.
        mDetailViewListAdapter = new SongAdapter(songs, new SkinsClickListener(this, 0), new InterfaceItemListener(this));

        mSongListView = (RecyclerView) rootView.findViewById(R.id.detail_activity_list);
        mSongListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mSongListView.setAdapter(mDetailViewListAdapter);

        mAlbumArtView = (ImageView) rootView.findViewById(R.id.detail_activity_album_image);
        mArtistTitle = (CustomTextView) rootView.findViewById(R.id.detail_activity_album_artist);
        mAlbumTitle = (CustomTextView) rootView.findViewById(R.id.detail_activity_album_title);
        mNumOfSongs = (CustomTextView) rootView.findViewById(R.id.detail_activity_num_of_songs);

        // The number given to each item is the action id its listener receives; GenreMenuListener
        // uses the same ids 2, 3 and 7 for queue, playlist and share.
        contextMenu = new ContextMenu(getContext());
        contextMenu.add(new ContextMenuItem(2, "Add To Queue", getResources().getDrawable(R.drawable.ic_queue_white_36dp, null)));
        contextMenu.add(new ContextMenuItem(3, "Add to Playlist", getResources().getDrawable(R.drawable.ic_playlist_add_white_36dp, null)));
        contextMenu.add(new ContextMenuItem(7, "Share", getResources().getDrawable(R.drawable.ic_share_white_36dp, null)));
        contextMenu.setListener(new ActionListener(this));

        // getValue is null before the library is read; refreshList then leaves songs empty and
        // initHeader returns early, so the header stays blank.
        refreshList(viewModel.getSongList().getValue(), viewModel.getSelectedAlbumId());

        return rootView;
    }

    public HomeViewModel getViewModel() {
        // Scoped to the activity, so every page gets the same HomeViewModel instance and sees the
        // same library and selection.
        return new ViewModelProvider(requireActivity()).get(HomeViewModel.class);
    }

    public void initHeader(){

        // Nothing to show without a first song
        if (songs.isEmpty())
            return;

        // The header takes the artist and album from the first song for the whole album.
        final Song tempSong = new Song(songs.get(0));

        mArtistTitle.setText(tempSong.getArtist());
        mAlbumTitle.setText(tempSong.getAlbum());

        if (songs.size() > 0){
            int numOfSongs = songs.size();
            // Singular for one song, plural otherwise. For example, 12 gives "12 Songs".
            String songCount = (numOfSongs == 1) ? "1 Song" : numOfSongs + " Songs";
            mNumOfSongs.setText(songCount);
        }

        // An image picked for the album comes first, then a cached art file, then the song's albumArt.
        BitmapLoader.loadAlbumArt(getContext(), mAlbumArtView, tempSong.getAlbum(), tempSong.getAlbumArt());
    }

    /**
     * Shows the songs of the library that belong to the album with the given id, in library order.
     */
    public void refreshList(List<Song> library, long albumId){
        // Cleared in place, not replaced, because the adapter holds this same list.
        songs.clear();
        if (library != null) {
            for (Song song : library) {
                // Matching is on album id only. For example, a library of 40 songs with 9 on this
                // album leaves 9 rows, in the order songList holds them.
                if (song.getAlbumId() == albumId)
                    songs.add(song);
            }
        }

        // The adapter exists only once onCreateView has run.
        if(mDetailViewListAdapter != null){
            mDetailViewListAdapter.notifyDataSetChanged();
        }

        // Uses the header views, so it must run after they are found.
        initHeader();
    }

    /**
     * The host must be NewHomeActivity; the cast throws under any other activity.
     */
    public void backpressed(){

        // The albums page comes back in this page's place. The position is passed back so the
        // album grid can scroll to it.
        Bundle bundle = new Bundle();
        bundle.putInt("position", mPosition);
        ((NewHomeActivity) getActivity()).replacePagerItem(PageType.ALBUM_DETAIL, new PageItem(PageType.ALBUMS, bundle));
    }

}
