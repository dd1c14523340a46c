/*
 * Shows the user's playlists as a one-column list: a fixed "Recently Added" row with id -1 comes
 * first, then the provider's playlists, and the list is empty when the audio read permission is
 * missing. A long press stores the row in mSelectedRow and opens a context menu whose handler
 * reads that row to play, shuffle, queue, share, rename or delete the playlist. Tapping a row
 * opens PlaylistDetailFragment, while tapping the position just past the last row opens a create
 * dialog. Create, rename and delete write to the Playlist store and push a fresh list into the
 * view model's playlists. A song picked in the detail fragment comes back through onActivityResult
 * and plays in the host, which every handler casts to NewHomeActivity.
 */
package com.callaza.horizon.ui;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.callaza.horizon.PlaylistAdapter;
import com.callaza.horizon.PlaylistDetailFragment;
import com.callaza.horizon.R;
import com.callaza.horizon.SongsManager;
import com.callaza.horizon.Utility;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.CustomOnLongClickListener;
import com.callaza.horizon.interfaces.FragmentChangeListener;
import com.callaza.horizon.interfaces.QueryCompleteListener;
import com.callaza.horizon.models.Playlist;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.ui.home.HomeViewModel;
import com.callaza.horizon.ui.home.NewHomeActivity;
import com.callaza.horizon.views.CustomTextView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;

import menu.ContextMenu;
import menu.ContextMenuItem;
import models.HomeAction;

/**
 * A fragment representing a list of Items.
 */
public class PlayListFragment extends Fragment {


    /**
     * The detail fragment gets this code as its target request code, and onActivityResult acts
     * only on results that carry it.
     */
    public final static int PLAYLIST_DETAIL_ACTIVITY_REQUEST_CODE = 401;
    public final static  String PLAYLIST_TITLE = "playlist_title";
    public static final String TAG = PlayListFragment.class.getSimpleName();

    private ArrayList<Playlist> mPlayList;
    private FragmentChangeListener mListener;
    /**
     * Index into mPlayList, set by the long-click listener before the menu shows, and read later
     * by the menu handler and by the dialogs' button callbacks.
     */
    private int mSelectedRow;

    private ContextMenu mQuickAction;
    private PlaylistAdapter mPlaylistAdapter;
    private StaggeredGridLayoutManager mStaggerGridLayoutManager;
    private RecyclerView mRecyclerView;
    public static String playlistTitle;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PlayListFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // One span with vertical orientation makes the staggered grid a plain single-column list.
        mStaggerGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.album_list);
        mRecyclerView.setLayoutManager(mStaggerGridLayoutManager);

        // Row 0 is the synthetic "Recently Added" entry with id -1, the row the delete guard
        // protects.
        mPlayList = new ArrayList<>();
        Playlist playlist = new Playlist("Recently Added", -1);
        mPlayList.add(playlist);

        // This check also asks for the permission when it is missing, but it returns at once, so
        // this view starts with an empty list and no "Recently Added" row until refreshPlaylist
        // runs.
        if ( isStoragePermissionGranted() ){
            mPlayList.addAll(Playlist.getAllPlaylists(getContext()));
        } else {
            mPlayList = new ArrayList<>();
        }


        // The adapter gets the list built above, so later changes to this same list object only
        // need a notify call.
        mPlaylistAdapter = new PlaylistAdapter(getContext(), mPlayList);

        // Each item's first argument is the actionId that the menu listener compares against: 1
        // play, 2 add to queue, 4 delete, 5 rename, 6 shuffle, 7 share.
        final ContextMenuItem delete = new ContextMenuItem(4, "Delete", getResources().getDrawable(R.drawable.ic_delete_white_36dp));
        final ContextMenuItem play = new ContextMenuItem(1, "Play", getResources().getDrawable(R.drawable.ic_play_arrow_white_36dp));
        final ContextMenuItem rename = new ContextMenuItem(5, "Rename", getResources().getDrawable(R.drawable.ic_edit_white_36dp));
        final ContextMenuItem shuffle = new ContextMenuItem(6, "Shuffle", getResources().getDrawable(R.drawable.ic_shuffle_white_36dp));
        final ContextMenuItem addToQueue = new ContextMenuItem(2, "Add To Queue", getResources().getDrawable(R.drawable.queue_song));
        final ContextMenuItem sharePlaylist = new ContextMenuItem(7, "Share", getResources().getDrawable(R.drawable.ic_share_white_36dp));

        // Items are added in display order, which differs from their id order, so the handler
        // switches on actionId and not on pos.
        mQuickAction = new ContextMenu(getContext());
        mQuickAction.add(play);
        mQuickAction.add(addToQueue);
        mQuickAction.add(delete);
        mQuickAction.add(rename);
        mQuickAction.add(shuffle);
        mQuickAction.add(sharePlaylist);

        //setup the action item click listener
        mQuickAction.setListener(new ContextMenu.OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemSelected(ContextMenu source, int pos, int actionId) {
                // The host must be NewHomeActivity, or this cast throws before any action runs.
                final HomeViewModel viewModel = ((NewHomeActivity) getActivity()).getHomeViewModel();

                // The name and id are read when the menu item is picked, and the dialogs' final
                // locals keep the id from that moment.
                String playlistName = mPlayList.get(mSelectedRow).getName();
                final long playlistId = mPlayList.get(mSelectedRow).getId();
                //here we can filter which action item was clicked with pos or actionId parameter

                CustomTextView titleString = new CustomTextView(getContext());
                // The title view is styled once here and then given the delete or rename text in
                // its branch; the other actions do not use it.
                titleString.setTextSize(21);
                titleString.setPadding(30,20,0,0);

                // Delete asks for confirmation first and changes nothing unless the positive
                // button is pressed.
                if (actionId == 4) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    CustomTextView deleteText = new CustomTextView(getContext());
                    deleteText.setText(R.string.delete_playlist_msg);

                    titleString.setText(R.string.delete_playlist);

                    builder.setView(deleteText, 30, 30, 10, 0);
                    builder.setCustomTitle(titleString)
                            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // the first row ("Recently Added") cannot be deleted
                                    if ( mSelectedRow != 0 ) {
                                        // Removing from the list before notifyItemRemoved keeps
                                        // the adapter's count equal to the list size when the
                                        // RecyclerView animates the removal.
                                        mPlayList.remove(mSelectedRow);
                                        mPlaylistAdapter.notifyItemRemoved(mSelectedRow);
                                        Playlist.deletePlaylist(getContext(), playlistId);
                                        updateViewModelPlaylists();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    // The window is available once create() returns, so the background is set
                    // before show().
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
                    dialog.show();

                } else if ( actionId == 1) {
                    // PLAY ENTIRE PLAYLIST
                    ArrayList<Long> audioIds = Playlist.getPlaylistSongs(getContext(), playlistName);
                    // Songs come from the view model's full library filtered by the playlist's
                    // audio ids, and playback starts at index 0.
                    viewModel.playSongs(Utility.getMatchingSongs(new ArrayList<>(viewModel.getAllSongs()), audioIds), 0);

                } else if ( actionId == 5 ){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The field starts with the current name so that the user edits it rather than
                    // retyping it.
                    final EditText input = new EditText(getContext());
                    input.setText(playlistName);
                    input.setPadding(10, 10, 10, 10);

                    titleString.setText(R.string.rename_playlist);

                    builder.setView(input);
                    builder.setCustomTitle(titleString)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // An empty field closes the dialog without changes.
                                    if ( input.length() > 0 ) {
                                        String inputString = input.getText().toString();
                                        // The match ignores case and runs over every row,
                                        // including the one being renamed, so renaming "Rock" to
                                        // "rock" is refused with the toast.
                                        if (doesPlaylistExist(inputString)) {
                                            Toast.makeText(getContext(), "Playlist Already Exist", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The store is renamed first, then the view model is
                                            // refreshed from it, and last the in-memory row is
                                            // renamed and redrawn.
                                            Playlist.renamePlaylist(getContext(), playlistId, inputString);
                                            updateViewModelPlaylists();
                                            Playlist playlist = mPlayList.get(mSelectedRow);
                                            playlist.setName(inputString);
                                            mPlaylistAdapter.notifyItemChanged(mSelectedRow);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
                    dialog.show();
                } else if ( actionId == 6 ) {

                    ArrayList<Long> audioIds = Playlist.getPlaylistSongs(getContext(), playlistName);
                    // SHUFFLE PLAYLIST
                    ArrayList<Song> songs = Utility.getMatchingSongs(new ArrayList<>(viewModel.getAllSongs()), audioIds);
                    // The matched songs are shuffled in place, so playing from index 0 starts at a
                    // random track of the playlist.
                    Collections.shuffle(songs);
                    viewModel.playSongs(songs, 0);

                } else if ( actionId == 2) {
                    ArrayList<Long> audioIds = Playlist.getPlaylistSongs(getContext(), playlistName);
                    // Each matched song is dispatched as its own AddToNowPlaying action in matched
                    // order, and the toast below appears even when none matched.
                    for (Song song : Utility.getMatchingSongs(new ArrayList<>(viewModel.getAllSongs()), audioIds)) {
                        viewModel.dispatch(new HomeAction.AddToNowPlaying(song));
                    }
                    Toast.makeText(getContext(), "Added to Now Playing", Toast.LENGTH_SHORT).show();

                } else if ( actionId == 7 ) {

                    ArrayList<Long> audioIds = Playlist.getPlaylistSongs(getContext(), playlistName);

                    // Sharing runs through SongsManager's asynchronous query and not through the
                    // view model's song list, so the result arrives in the callback below.
                    SongsManager songsManager = SongsManager.getInstance(getContext());
                    QueryCompleteListener queryCompleteListener = new QueryCompleteListener() {
                        @Override
                        public void onQueryCompleted(int token, ArrayList<?> object) {
                            // The cast is unchecked and relies on the query returning Song
                            // objects.
                            ArrayList<Song> songs = (ArrayList<Song>) object;
                            // execute share song
                            shareSongs(songs);
                        }
                    };
                    // The listener is registered before the query starts so that the result
                    // reaches it; an empty playlist starts no query and so shares nothing.
                    songsManager.setQueryCompleteListener(queryCompleteListener);
                    if (audioIds.size() > 0){
                        songsManager.getMatchingSongs(audioIds);
                    }

                }
            }
        });

        CustomOnLongClickListener onLongClickListener = new CustomOnLongClickListener() {

            @Override
            public void onLongClick(View view, int position) {

                // The row must be recorded before the menu opens, because the menu callback reads
                // mSelectedRow rather than receiving the position.
                mSelectedRow = position;
                mQuickAction.show(view);

            }
        };

        CustomOnClickListener onItemClickListener = new CustomOnClickListener() {
            @Override
            public void onItemClick(View v, int position) {

                // A position equal to the list size, one past the last playlist, is treated as the
                // create entry rather than as a playlist.
                if ( position == mPlayList.size() ) {

                    CustomTextView titleString = new CustomTextView(getContext());
                    titleString.setTextSize(21);
                    titleString.setPadding(30,20,0,0);
                    titleString.setText(R.string.create_playlist);


                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final EditText input = new EditText(getContext());

                    builder.setView(input);
                    builder.setCustomTitle(titleString)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // A blank name closes the dialog without creating anything.
                                    if (input.length() > 0 && !input.toString().isEmpty()) {
                                        String name = input.getText().toString();

                                        // The check ignores case and includes the "Recently Added"
                                        // row, so that name or "recently added" is refused as
                                        // well.
                                        if ( doesPlaylistExist(name) ){
                                            Toast.makeText(getContext(), "Playlist Already Exist", Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The row takes the id the store gives the new playlist.
                                            Playlist newPlaylist = new Playlist(name, Playlist.createPlaylist(getContext(), name));
                                            // The new row goes at the end of mPlayList, and
                                            // notifyDataSetChanged redraws the whole list,
                                            // including the create entry after it.
                                            mPlayList.add(newPlaylist);
                                            updateViewModelPlaylists();
                                            mPlaylistAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
                    dialog.show();

                } else {
                    // The detail shows the view model's playlist over the whole activity, under
                    // the tag FRAGMENT_TAG and on the back stack, and hands a picked song back here.
                    ((NewHomeActivity) getActivity()).getHomeViewModel().setPlaylist(mPlayList.get(position));
                    PlaylistDetailFragment detailFragment = new PlaylistDetailFragment();
                    // The request code set here is the one onActivityResult matches when the
                    // detail fragment reports a picked song.
                    detailFragment.setTargetFragment(PlayListFragment.this, PLAYLIST_DETAIL_ACTIVITY_REQUEST_CODE);
                    getParentFragmentManager().beginTransaction()
                            .add(android.R.id.content, detailFragment, "FRAGMENT_TAG")
                            .addToBackStack(null)
                            .commit();
                }
            }

        };

        mPlaylistAdapter.setOnLongClickListener(onLongClickListener);
        mPlaylistAdapter.setOnitemClickListener(onItemClickListener);
        mRecyclerView.setAdapter(mPlaylistAdapter);

        return rootView;
    }

    /**
     * Builds one ACTION_SEND_MULTIPLE intent for all the songs and lets the user pick the
     * receiving app from a chooser.
     */
    private void shareSongs(ArrayList<Song> songs) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("audio/*");

        ArrayList<Uri> files = new ArrayList<Uri>();

        for( Song song : songs ){
            long songId = song.getId();
            Uri trackUri =  ContentUris.withAppendedId( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId );
            files.add(trackUri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(shareIntent, "Share Sound Files"));
    }

    /**
     * Linear case-insensitive scan of the in-memory rows; it does not read the store, so it
     * depends on mPlayList matching the store.
     */
    public boolean doesPlaylistExist(final String playlistString) {

        for ( Playlist playlist : mPlayList ){
            if ( playlistString.equalsIgnoreCase(playlist.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The view model's playlists, which the other pages offer, follow the store after a change
     * made here.
     */
    private void updateViewModelPlaylists() {
        ((NewHomeActivity) getActivity()).getHomeViewModel().getPlaylists().setValue(Playlist.getAllPlaylists(getContext()));
    }

    public void setFragmentChangeListener(FragmentChangeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both the request code and PlaylistDetailFragment.RESULT_PLAY_SONG must match, so other
        // results fall through to the super call.
        if ( requestCode == PLAYLIST_DETAIL_ACTIVITY_REQUEST_CODE && resultCode == PlaylistDetailFragment.RESULT_PLAY_SONG ) {
            // A missing position defaults to 0, which starts playback at the first song of the
            // returned list.
            int position = data.getIntExtra("position", 0);
            ArrayList<Song> songlist = (ArrayList<Song>) data.getSerializableExtra("songlist");
            ((NewHomeActivity) getActivity()).getHomeViewModel().playSongs(songlist, position);
            ((NewHomeActivity) getActivity()).getSlidingUpPanelLayout().setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list is rebuilt from the provider, with "Recently Added" first as onCreateView puts it,
     * so the delete guard still skips only that row.
     */
    public void refreshPlaylist() {
        // mPlayList now points to a new list, so setPlaylist below hands it to the adapter;
        // without that, the adapter would keep drawing the list it was built with.
        mPlayList = Playlist.getAllPlaylists(getContext());
        mPlayList.add(0, new Playlist("Recently Added", -1));
        mPlaylistAdapter.setPlaylist(mPlayList);
        mPlaylistAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true below API 23 or when the permission is already held; otherwise it starts the
     * system request and returns false at once.
     */
    public  boolean isStoragePermissionGranted() {
        boolean storagePermissionGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // From API 33 on, audio is read under READ_MEDIA_AUDIO, the permission the app asks for.
            String permission = Build.VERSION.SDK_INT >= 33
                    ? android.Manifest.permission.READ_MEDIA_AUDIO
                    : android.Manifest.permission.READ_EXTERNAL_STORAGE;
            if (getActivity().checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {

                Log.v(TAG,"Permission is revoked");
                // The request uses code 1 and goes through the activity, so the user's answer goes
                // to the activity's permission callback rather than to this fragment.
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, 1);
                storagePermissionGranted = false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            // Only this branch logs a grant; an already-granted permission on API 23+ returns true
            // without logging.
            Log.v(TAG,"Permission is granted");
        }

        return storagePermissionGranted;
    }
}
