/*
 * Shows the device's songs in a fast-scrolling list and runs every action on them: a radial menu
 * for search, shuffle, multi-select, sort and settings, a long-press popup for one song, and a bar
 * of actions for several selected songs. mSongList is the shared state: onCreateView takes it from
 * MainActivity when none is set yet and hands it to SongAdapter, and the click, popup, sort and
 * multi-select handlers read it by adapter position. A long-press first stores its position in
 * mSelectedRow, and the popup actions and showPlaylists(null) then act on that row. Search and
 * multi-select swap the radial menu for their own bars with fade animations, and the tag editor
 * writes the file on a worker thread before posting its results back to the UI thread.
 */
package com.callaza.horizon.ui;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.abhishek.quickaction.ActionItem;
import com.abhishek.quickaction.QuickAction;
import com.callaza.horizon.Adapters.SongAdapter;
import com.callaza.horizon.MainActivity;
import com.callaza.horizon.R;
import com.callaza.horizon.SettingsActivity;
import com.callaza.horizon.SongsManager;
import com.callaza.horizon.Utility;
import com.callaza.horizon.interfaces.CustomOnClickListener;
import com.callaza.horizon.interfaces.CustomOnLongClickListener;
import com.callaza.horizon.models.Playlist;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.views.CustomTextView;
import com.capricorn.RayMenu;
import com.ringdroid.RingdroidEditActivity;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

/**
 * Implements View.OnClickListener so that one onClick can serve the play, add-to-playlist, delete,
 * share and back buttons of the multi-select bar, telling them apart by view id.
 */
public class AllSongsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = AllSongsFragment.class.getSimpleName();
    private static final int SINGLE_CHOICE = 122;
    private RayMenu mMenu;
    /**
     * Set in onCreateView from getContext() and used afterwards by dialogs, toasts, the ringtone
     * calls and the UI-thread callback of the tag writer.
     */
    Context mContext;
    private FastScrollRecyclerView mRecyclerView;
    private EditText mSearchBox;
    private ImageView mBackButton;
    private LinearLayout mSearchHolder;
    private LinearLayout mMultiSelectHolder;
    private ImageView mMultiSelectPlay;
    private ImageView mMultiSelectAddToPlaylist;
    private ImageView mMultiSelectBack;
    private ImageView mMultiSelectDelete;
    private QuickAction mQuickAction;
    /**
     * Adapter position of the row most recently long-pressed. The long-click listener sets it
     * before the popup opens, and the popup actions and showPlaylists(null) read it later, so the
     * value in use is the one current when each handler runs.
     */
    private int mSelectedRow;
    private SongsManager mSongManager;
    private SongAdapter mSongAdapter;
    /**
     * The list whose positions the handlers use; updateList, refreshList and the back-from-search
     * handler can each replace the reference.
     */
    private ArrayList<Song> mSongList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.all_songs_fragment, container, false);
        mContext                = getContext();
        mSongManager            = SongsManager.getInstance(mContext);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);

        // A list already set, for example by updateList or refreshList before the view was
        // created, is kept; only when none is set is MainActivity asked for its songs, and the
        // cast requires the host to be MainActivity.
        if (mSongList == null)
            mSongList = ((MainActivity) getActivity()).getAllSongs();

        FrameLayout menuHolder = (FrameLayout) rootView.findViewById(R.id.menu_holder);
        menuHolder.setVisibility(View.VISIBLE);
        mSearchHolder           = (LinearLayout) rootView.findViewById(R.id.search_box_holder);

        Utility.log(TAG, "AllSongsFragment " + this);
        mMultiSelectHolder      = (LinearLayout) rootView.findViewById(R.id.multiselect_option_holder);
        mMultiSelectPlay        = (ImageView) mMultiSelectHolder.findViewById(R.id.multiselect_play);
        mMultiSelectAddToPlaylist = (ImageView) mMultiSelectHolder.findViewById(R.id.multiselect_add_to_playlist);
        mMultiSelectBack          = (ImageView) mMultiSelectHolder.findViewById(R.id.multiselect_back);
        mMultiSelectDelete        = (ImageView) mMultiSelectHolder.findViewById(R.id.multiselect_delete);
        // These four buttons and the share button below all go to this fragment's onClick, which
        // switches on the clicked view's id.
        mMultiSelectPlay.setOnClickListener(this);
        mMultiSelectAddToPlaylist.setOnClickListener(this);
        mMultiSelectDelete.setOnClickListener(this);
        mMultiSelectBack.setOnClickListener(this);
        ImageView multiSelectShare = (ImageView) mMultiSelectHolder.findViewById(R.id.multiselect_share);
        multiSelectShare.setOnClickListener(this);
        mMenu                   = (RayMenu) rootView.findViewById(R.id.ray_menu);
        View transParentLine    = rootView.findViewById(R.id.transparent_line);
        transParentLine.setVisibility(View.VISIBLE);

        mBackButton = (ImageView) rootView.findViewById(R.id.back_from_search);
        // Leaving search hides the keyboard, restores the unfiltered list, then fades the search
        // bar out over 400 ms while the menu fades in over 500 ms starting at 400 ms, so the menu
        // appears as the bar finishes vanishing.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);

                // mSongList takes the adapter's original list so that positions used by later
                // clicks and popup actions match the rows restored on the next line.
                mSongList = mSongAdapter.getOriginalList();
                mSongAdapter.setSongListToOriginal();

                if (mSearchBox.getText().length() > 0)
                    mSongAdapter.notifyDataSetChanged();

                AlphaAnimation fadeIn   = new AlphaAnimation(0.0f , 1.0f );
                fadeIn.setInterpolator(new DecelerateInterpolator());
                fadeIn.setDuration(500);

                AlphaAnimation fadeOut  = new AlphaAnimation(1.0f , 0.0f );
                fadeOut.setInterpolator(new AccelerateInterpolator());
                fadeOut.setDuration(400);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The text is cleared while the holder is still VISIBLE, so the text
                        // watcher passes the empty query to the filter; hiding the holder first
                        // would skip that filter call.
                        mSearchBox.setText("");
                        mSearchHolder.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMenu.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The 400 ms offset equals the fade-out's duration, so the menu begins to appear
                // only when the search bar has faded.
                fadeIn.setStartOffset(400);
                mSearchHolder.clearAnimation();
                mSearchHolder.setAnimation(fadeOut);
                mMenu.clearAnimation();
                mMenu.setAnimation(fadeIn);
                mMenu.expand();
            }
        });

        mSearchBox  = (EditText) rootView.findViewById(R.id.search_box);
        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs only while the search bar is visible, so text changes made while
                // it is hidden leave the adapter's list as it is.
                if (mSearchHolder.getVisibility() == View.VISIBLE)
                    mSongAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mRecyclerView   = (FastScrollRecyclerView) rootView.findViewById(R.id.all_songs_list);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        initialiseRayMenu();

        // The adapter is built over the mSongList reference; setFragment gives it a link back to
        // this fragment.
        mSongAdapter            = new SongAdapter(mContext, null, mSongList);
        mSongAdapter.setFragment(this);
        // A tap passes the whole mSongList and the tapped position to MainActivity.songSelected,
        // which starts playback from that position.
        CustomOnClickListener onItemClickListener = new CustomOnClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ((MainActivity) getActivity()).songSelected(mSongList, position);
            }
        };
        mSongAdapter.setOnitemClickListener(onItemClickListener);

        mRecyclerView.setAdapter(mSongAdapter);
        // Must run after mSongAdapter is assigned, because addQuickSelect registers its long-click
        // listener on the adapter.
        addQuickSelect();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Brings the radial menu back to its expanded state whenever the fragment resumes with it
        // collapsed.
        if (!mMenu.isExpanded())
            mMenu.expand();
    }

    /**
     * Builds the long-press popup with seven actions. The first argument of each ActionItem is the
     * actionId the listener switches on (2 queue, 3 playlist, 4 delete, 7 share, 8 tags, 9 cutter,
     * 10 ringtone), while the order of addActionItem calls sets the display order.
     */
    public void addQuickSelect()
    {
        ActionItem deleteItem   = new ActionItem(4, "Delete" , getResources().getDrawable(R.drawable.ic_delete_white_36dp));
        ActionItem addToPlaylist   = new ActionItem(3, "Add to Playlist" , getResources().getDrawable(R.drawable.ic_playlist_add_white_36dp));
        ActionItem shareItem    = new ActionItem(7, "Share" , getResources().getDrawable(R.drawable.ic_share_white_36dp));
        ActionItem addToQueue   = new ActionItem(2, "Add To Queue" , getResources().getDrawable(R.drawable.queue_song));
        ActionItem editTag      = new ActionItem(8, "Edit Tags" , getResources().getDrawable(R.drawable.ic_edit_white_36dp));
        ActionItem editSong      = new ActionItem(9, "Song Cutter" , getResources().getDrawable(R.drawable.ic_content_cut_white_36dp));
        ActionItem setRingtone      = new ActionItem(10, "Set Ringtone" , getResources().getDrawable(R.drawable.ic_ring_volume_white_36dp));

        mQuickAction = new QuickAction(getContext());
        mQuickAction.addActionItem(addToQueue);
        mQuickAction.addActionItem(addToPlaylist);
        mQuickAction.addActionItem(deleteItem);
        mQuickAction.addActionItem(editTag);
        mQuickAction.addActionItem(shareItem);
        mQuickAction.addActionItem(editSong);
        mQuickAction.addActionItem(setRingtone);

        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // mSelectedRow may no longer be a valid index if the list shrank after the
                // long-press; then the chosen action is ignored. Only the upper bound is checked.
                if (mSelectedRow < mSongList.size()) {
                    CustomTextView titleString = new CustomTextView(getContext());
                    titleString.setTextSize(21f);
                    titleString.setPadding(30, 20, 0, 0);
                    final Song song = mSongList.get(mSelectedRow);
                    final long songId = song.getId();

                    // Delete asks for confirmation first. On Delete the row is removed from
                    // mSongList, the adapter animates the removal at the same index, and then the
                    // MediaStore entry for songId is deleted through the content resolver.
                    if (actionId == 4) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        CustomTextView deleteText = new CustomTextView(getContext());
                        deleteText.setText(R.string.delete_song_msg);
                        deleteText.setTextSize(18f);

                        titleString.setText(R.string.delete_song);
                        // The delete message gets spacing of 30 left, 30 top, 10 right and 0
                        // bottom inside the dialog.
                        builder.setView(deleteText, 30, 30, 10, 0);
                        builder.setCustomTitle(titleString)
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The content URI is the external audio collection with
                                        // the id appended; for songId 42 it ends in
                                        // /audio/media/42.
                                        Uri trackUri = ContentUris.withAppendedId(
                                                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                songId);

                                        // mSelectedRow is read again here, at the moment Delete is
                                        // pressed, not when the popup item was chosen.
                                        mSongList.remove(mSelectedRow);
                                        mSongAdapter.notifyItemRemoved(mSelectedRow);
                                        mContext.getContentResolver().delete(trackUri, null, null);
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        // The background drawable is set after create() and before show(), so the
                        // dialog is drawn with it from the start; the same pattern is used by
                        // every dialog in this fragment.
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
                        dialog.show();

                    } else if (actionId == 3) {
                        // Passing null tells showPlaylists to add only the song at mSelectedRow.
                        showPlaylists(null);
                    } else if (actionId == 7) {
                        Uri trackUri = ContentUris.withAppendedId(
                                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                songId);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, trackUri);
                        startActivity(Intent.createChooser(share, "Share Sound File"));
                    } else if (actionId == 2) {
                        ((MainActivity) getActivity()).addToQueue(song);
                        // The toast is shown right after the queue call without checking its
                        // outcome.
                        Toast.makeText(getContext(), "Added to Now Playing", Toast.LENGTH_SHORT).show();
                    } else if (actionId == 8) {
                        // A duration below 1000 is treated as an unreadable format, and the tag
                        // dialog is not opened.
                        if (song.getDuration() < 1000)
                            Toast.makeText(mContext, "Invalid format", Toast.LENGTH_SHORT).show();
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            LayoutInflater inflater = getActivity().getLayoutInflater();

                            // The dialog layout is inflated with a null parent because the
                            // AlertDialog supplies its own container.
                            View dialogView         = inflater.inflate(R.layout.edit_tag_dialog, null);
                            final EditText        title       = (EditText) dialogView.findViewById(R.id.dialog_title);
                            final EditText        artist      = (EditText) dialogView.findViewById(R.id.dialog_artist);
                            final EditText        album       = (EditText) dialogView.findViewById(R.id.dialog_album);

                            title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/JosefinSans-Regular.ttf"));
                            artist.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/JosefinSans-Regular.ttf"));
                            album.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/JosefinSans-Regular.ttf"));

                            // The fields start with the song's current values, so pressing Ok
                            // without edits writes the same tags back.
                            title.setText(song.getTitle());
                            artist.setText(song.getArtist());
                            album.setText(song.getAlbum());

                            builder.setView(dialogView);

                            final ProgressBar loading = (ProgressBar) dialogView.findViewById(R.id.loading_spinner);
                            final LinearLayout editTagHolder = (LinearLayout) dialogView.findViewById(R.id.edit_tag_holder);
                            // The empty handler still makes the builder create an Ok button, which
                            // is needed for getButton to find it after show().
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog dialog = builder.create();
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
                            // dialog.getButton returns the button only once the dialog is shown,
                            // which is why the handler below is attached after this call.
                            dialog.show();

                            // Replaces the default positive handler so the dialog stays open while tags are written
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The fields are disabled and the holder dimmed to 50 percent
                                    // while the write runs, so the input cannot change mid-write.
                                    loading.setVisibility(View.VISIBLE);
                                    title.setEnabled(false);
                                    artist.setEnabled(false);
                                    album.setEnabled(false);
                                    editTagHolder.setAlpha(0.5f);
                                    // File reads and the ID3 write run on this thread to keep them
                                    // off the main thread; every view and adapter update is posted
                                    // back through runOnUiThread.
                                    Thread newThread = new Thread() {
                                        @Override
                                        public void run() {
                                            Uri trackUri = ContentUris.withAppendedId(
                                                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                    songId);
                                            // The path is looked up from the media store by
                                            // content URI on this worker thread, right before the
                                            // file is opened.
                                            final String path = getPath(trackUri);
                                            // A song gone from the media store has no path; it fails below
                                            // like a file that cannot be read.
                                            File file = path == null ? null : new File(path);
                                            boolean saved = false;

                                            try {
                                                if (file == null) throw new IOException("No path for " + trackUri);
                                                // The file's existing tag set is read first and
                                                // passed to update together with a metadata object
                                                // holding only the three edited fields.
                                                MusicMetadataSet src_set = new MyID3().read(file);
                                                MusicMetadata meta       = new MusicMetadata("name");
                                                meta.setAlbum(album.getText().toString());
                                                meta.setArtist(artist.getText().toString());
                                                meta.setSongTitle(title.getText().toString());

                                                new MyID3().update(file, src_set, meta);
                                                // The in-memory Song is updated only after the ID3
                                                // write succeeds. On an IOException or
                                                // ID3WriteException it keeps its old tags, the
                                                // dialog is still dismissed below and a toast says
                                                // the tags were not saved.
                                                song.setTitle(title.getText().toString());
                                                song.setAlbum(album.getText().toString());
                                                song.setArtist(artist.getText().toString());
                                                saved = true;

                                            } catch (IOException | ID3WriteException e) {
                                                e.printStackTrace();
                                            }
                                            // The anonymous Runnable can capture only final or
                                            // effectively final locals, and saved is reassigned
                                            // above, so its final value is copied here.
                                            final boolean tagsSaved = saved;

                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The media scanner is asked to rescan the file so
                                                    // the media store can pick up the new tags; the
                                                    // broadcast is sent whether or not the save
                                                    // succeeded.
                                                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                                                    // Redraws only the row at mSelectedRow, which now
                                                    // shows the Song fields updated on the worker
                                                    // thread.
                                                    mSongAdapter.notifyItemChanged(mSelectedRow);
                                                    title.setEnabled(false);
                                                    artist.setEnabled(false);
                                                    album.setEnabled(false);

                                                    editTagHolder.setAlpha(1f);
                                                    // The dialog closes in both outcomes; only a failed
                                                    // save adds the toast below.
                                                    dialog.dismiss();
                                                    if (!tagsSaved) {
                                                        Toast.makeText(mContext, "Tags could not be saved", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    };
                                    newThread.start();
                                }
                            });
                        }
                    } else if (actionId == 9) {
                        // The cutter needs a file path, not a content URI, so the path is resolved
                        // from the media store first.
                        Uri trackUri = ContentUris.withAppendedId(
                                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                songId);
                        final String path = getPath(trackUri);
                        // A song gone from the media store has no path; then the cutter does not open.
                        if (path == null) {
                            return;
                        }

                        // Opens RingdroidEditActivity in edit mode on the file path, with
                        // "was_get_content_intent" set to true, and waits for a result under
                        // request code 1.
                        Intent intent = new Intent(mContext, RingdroidEditActivity.class);
                        intent.setAction(Intent.ACTION_EDIT);
                        intent.setData(Uri.parse(path));
                        intent.putExtra("was_get_content_intent", true);
                        startActivityForResult(intent, 1);
                    }

                    else if( actionId == 10) {
                        // The ringtone is the song's content URI. On API 23 and later, changing
                        // system settings needs the user to grant write-settings access, which
                        // Settings.System.canWrite reports.
                        Uri trackUri = ContentUris.withAppendedId(
                                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (Settings.System.canWrite(mContext)) {
                                RingtoneManager.setActualDefaultRingtoneUri(
                                        mContext,
                                        RingtoneManager.TYPE_RINGTONE,
                                        trackUri
                                );

                                Toast.makeText(mContext, "Ringtone Set", Toast.LENGTH_SHORT).show();
                            }else {
                                // Without that access, the system screen for granting it to this
                                // package is opened and the ringtone stays unchanged; the user
                                // must pick Set Ringtone again after granting.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(intent);
                                return;

                            }}else {
                            // Below API 23 no runtime grant is needed, so the ringtone is set
                            // directly.
                            RingtoneManager.setActualDefaultRingtoneUri(
                                    mContext,
                                    RingtoneManager.TYPE_RINGTONE,
                                    trackUri
                            );

                            Toast.makeText(mContext, "Ringtone Set", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // The position is stored before the popup shows, because the popup's handlers read
        // mSelectedRow instead of receiving a position.
        CustomOnLongClickListener onLongClickListener = new CustomOnLongClickListener() {
            @Override
            public void onLongClick(View view, int position) {
                mSelectedRow = position;
                mQuickAction.show(view);
            }
        };

        mSongAdapter.setOnLongClickListener(onLongClickListener);
    }


    /**
     * Handles only request code 1; other codes fall out of the switch unhandled. An empty
     * grantResults array, which Android delivers when the request is interrupted, counts as
     * refused. On a grant the user is told to set the ringtone again, as the earlier action is not
     * resumed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(mContext, "Please set the ringtone again", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "Ringtone could not be set", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    public boolean isStoragePermissionGranted() {
        // Runtime permission checks exist only from API 23, so earlier versions return true at
        // once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
        else { // no runtime permission check below API 23
            return true;
        }
    }

    /**
     * Returns the DATA column (filesystem path) from the first row the content URI matches, or
     * null when the query gives no cursor or no row. The cursor is closed before returning.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Audio.Media.DATA};
        Cursor cursor = (getActivity()).getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null) {
            // The projection asks for DATA, so this column is present in the cursor.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            // An empty cursor makes moveToFirst return false and yields null; only the first row
            // is read, and a URI ending in one id matches at most one row.
            String s = cursor.moveToFirst() ? cursor.getString(column_index) : null;
            cursor.close(); return s; }
        else return null;
    }

    /**
     * Lets the user pick a playlist and adds songs to it. With selectedSongs null, only the song
     * at mSelectedRow is added; otherwise every song in selectedSongs is added.
     */
    public void showPlaylists(final ArrayList<Song> selectedSongs) {
        final ArrayList<Playlist> playList = Playlist.getAllPlaylists(getActivity().getContentResolver());
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        CustomTextView title = new CustomTextView(mContext);
        title.setTextSize(21f);
        title.setPadding(30, 20, 0, 0);
        title.setText("Select Playlist");
        builderSingle.setTitle("Select Playlist");
        // The names are filled in the same order as playList, so the index the dialog reports
        // selects the matching name.
        final String[] array     = new String[playList.size()];
        int i = 0;

        for (Playlist p : playList)
            array[i++] = p.getName();

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = array[which];
                        ArrayList<Long> idsToAdd = new ArrayList<>();
                        // The row is read when a playlist is picked, not when the dialog opened.
                        if(selectedSongs == null) {
                            Song song = mSongList.get(mSelectedRow);
                            idsToAdd.add(song.getId());
                        } else {
                            for(Song s : selectedSongs)
                                idsToAdd.add(s.getId());
                        }

                        // The playlist is passed by its name, strName, together with the collected
                        // song ids.
                        Playlist.addSongToPlyalist(getActivity().getContentResolver(),strName,idsToAdd);

                        Toast.makeText(mContext,"Song added to " + strName, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builderSingle.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
        dialog.show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(null);

    }

    /**
     * Adds five items to the radial menu in the order search, shuffle, multi-select, sort,
     * settings, then toggles its state once every item is in place. mMenu must already be found,
     * which onCreateView does before calling this method.
     */
    public void initialiseRayMenu() {
        ImageView search     = new ImageView(mContext);
        ImageView sort       = new ImageView(mContext);
        ImageView multiSelect= new ImageView(mContext);
        ImageView shuffle    = new ImageView(mContext);
        ImageView settings   = new ImageView(mContext);

        search.setImageResource(R.drawable.round_search);
        multiSelect.setImageResource(R.drawable.round_multi_select);
        sort.setImageResource(R.drawable.round_sort);
        shuffle.setImageResource(R.drawable.round_shuffle);
        settings.setImageResource(R.drawable.round_settings);

        mMenu.addItem(search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search fades the menu out and fades the search bar in after 300 ms; once that
                // fade-in ends, the bar is made VISIBLE and focused, and only then does the text
                // watcher start filtering.
                Animation fadeIn        = Utility.fadeInAnimation();
                Animation fadeOut       = Utility.fadeOutAnimation();

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mMenu.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mSearchHolder.setVisibility(View.VISIBLE);
                        mSearchBox.requestFocus();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                fadeIn.setStartOffset(300);
                mMenu.clearAnimation();
                mMenu.setAnimation(fadeOut);
                mSearchHolder.clearAnimation();
                mSearchHolder.setAnimation(fadeIn);
            }
        });

        mMenu.addItem(shuffle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffling works on a copy, so mSongList and the order shown on screen stay
                // unchanged. An empty list does nothing, and playback starts at index 0 of the
                // shuffled copy, seeded from System.nanoTime().
                if(mSongList.size() > 0) {
                    long seed = System.nanoTime();
                    ArrayList<Song> songList = Utility.cloneList(mSongList);
                    Collections.shuffle(songList, new Random(seed));

                    ((MainActivity) getActivity()).songSelected(songList, 0);
                }
            }
        });

        mMenu.addItem(multiSelect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Multi-select switches the adapter into selection mode and swaps the menu for the
                // multi-select bar; with no songs it only shows a toast.
                if(mSongList.size() > 0) {
                    mSongAdapter.initiateMultiSelect();
                    Toast.makeText(mContext, "Multiselect Initiated", Toast.LENGTH_SHORT ).show();
                    Animation fadeIn        = Utility.fadeInAnimation();
                    Animation fadeOut       = Utility.fadeOutAnimation();

                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mMenu.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mMultiSelectHolder.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    fadeIn.setStartOffset(300);
                    mMultiSelectHolder.clearAnimation();
                    mMenu.clearAnimation();
                    mMenu.setAnimation(fadeOut);
                    mMultiSelectHolder.setAnimation(fadeIn);
                } else {
                    Toast.makeText(mContext, "No Songs Found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mMenu.addItem(sort, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createSortDialog();
            }
        });

        mMenu.addItem(settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SettingsActivity.class);
                // Settings opens under request code 205.
                startActivityForResult(intent, 205);
            }
        });

        mMenu.switchState();
    }

    /**
     * Sorting is a single-choice list from R.array.sort_type with the first entry preselected.
     * Each tap sorts mSongList in place at once and refreshes the adapter, and Done only closes
     * the dialog.
     */
    private void createSortDialog(){
        CustomTextView title = new CustomTextView(mContext);
        title.setTextSize(21f);
        title.setPadding(30, 20, 0, 0);
        title.setText(R.string.sort_dialog_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog = builder.setTitle(R.string.sort_dialog_title)
                .setSingleChoiceItems(R.array.sort_type, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Lists of zero or one song are not sorted, but the adapter is still
                        // refreshed below.
                        if (mSongList.size() > 1) {
                            switch (which) {
                                case 0: // sort by title
                                    Collections.sort(mSongList, new Comparator<Song>() {
                                        public int compare(Song lhs, Song rhs) {
                                            // String.compareTo orders by character code, so it is
                                            // case sensitive: "Zebra" sorts before "apple".
                                            return lhs.getTitle().compareTo(rhs.getTitle());
                                        }
                                    });
                                    break;
                                case 1: // sort by album name
                                    Collections.sort(mSongList, new Comparator<Song>() {
                                        public int compare(Song lhs, Song rhs) {
                                            return lhs.getAlbum().compareTo(rhs.getAlbum());
                                        }
                                    });
                                    break;
                                case 2: // sort by artist name
                                    Collections.sort(mSongList, new Comparator<Song>() {
                                        public int compare(Song lhs, Song rhs) {
                                            return lhs.getArtist().compareTo(rhs.getArtist());
                                        }
                                    });
                                    break;
                                case 3: // sort by duration
                                    Collections.sort(mSongList, new Comparator<Song>() {
                                        public int compare(Song lhs, Song rhs) {
                                            // The duration difference decides the order: 180000
                                            // against 240000 gives -60000, so the shorter song
                                            // comes first.
                                            return (int) (lhs.getDuration() - rhs.getDuration());
                                        }
                                    });
                                    break;
                                default:
                                    break;
                            }
                        }
                        mSongAdapter.notifyDataSetChanged();
                    }
                })
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.grad5);
        dialog.show();

    }

    /**
     * Handles the multi-select bar. The selected songs are gathered from mSongList by the
     * adapter's selected rows. When no row is selected, no action runs, but every button press
     * still ends multi-select and brings the menu back; the back button has no case and only does
     * that.
     */
    @Override
    public void onClick(View v) {
        List<Integer> selectedRows  = mSongAdapter.getSelectedRows();
        ArrayList<Song> selectedSongs = Utility.getSelectedSongs(mSongList, selectedRows);

        if(selectedRows.size() > 0) {
            switch (v.getId()) {
                case R.id.multiselect_play:
                    ((MainActivity) getActivity()).songSelected(selectedSongs, 0);
                    break;

                case R.id.multiselect_add_to_playlist:
                    showPlaylists(selectedSongs);
                    break;

                case R.id.multiselect_delete:
                    // The songs are passed to SongsManager.deleteSongs, then removed from
                    // mSongList by equals(), and the whole list is redrawn.
                    mSongManager.deleteSongs(selectedSongs);
                    mSongList.removeAll(selectedSongs);
                    mSongAdapter.notifyDataSetChanged();
                    break;

                case R.id.multiselect_share:
                    shareSongs(selectedSongs);
                    break;
            }
        }

        // fadeInMenu already calls mMenu.switchState(), so this click toggles the menu state twice
        // in a row.
        stopMultiselect();
        fadeInMenu();
        mMenu.switchState();
    }

    private void shareSongs(ArrayList<Song> selectedSongs) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");

        ArrayList<Uri> files = new ArrayList<>();
        for(Song song : selectedSongs) {
            long songId = song.getId();
            Uri trackUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    songId);
            files.add(trackUri);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(intent, "Share Sound Files"));
    }

    /**
     * Fades the multi-select bar out and hides it once the fade ends, while the adapter leaves
     * selection mode at once without waiting for the animation.
     */
    public void stopMultiselect() {
        Animation fadeOut       = Utility.fadeOutAnimation();

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMultiSelectHolder.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mMultiSelectHolder.clearAnimation();
        mMultiSelectHolder.setAnimation(fadeOut);
        mSongAdapter.stopMultiSelect();
    }

    /**
     * Fades the menu in after a 400 ms offset, makes it VISIBLE when the fade ends, and toggles
     * its state.
     */
    public void fadeInMenu() {
        Animation fadeIn        = Utility.fadeInAnimation();
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeIn.setStartOffset(400);
        mMenu.clearAnimation();
        mMenu.setAnimation(fadeIn);
        mMenu.switchState();
    }
    /**
     * Only the reference changes and the adapter is not told. When this runs before onCreateView,
     * the new list is the one handed to the adapter there.
     */
    public void updateList(ArrayList<Song> list) {
        mSongList = list;
    }

    /**
     * Swaps the list and, if the view has built its adapter, pushes the new list into it and
     * redraws; before onCreateView only the reference is stored.
     */
    public void refreshList(ArrayList<Song> songs) {
        mSongList = songs;
        if(mSongAdapter != null) {
            mSongAdapter.updateSongList(mSongList);
            mSongAdapter.notifyDataSetChanged();
        }
    }
}
