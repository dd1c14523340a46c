package com.callaza.horizon.ui;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.callaza.horizon.Adapters.DetailViewListAdapter;
import com.callaza.horizon.Constants;
import com.callaza.horizon.InitializeApp;
import com.callaza.horizon.MainActivity;
import com.callaza.horizon.R;
import com.callaza.horizon.SongsManager;
import com.callaza.horizon.Utility;
import com.callaza.horizon.interfaces.FragmentChangeListener;
import com.callaza.horizon.models.Album;
import com.callaza.horizon.models.Song;
import com.callaza.horizon.views.CustomTextView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class DetailViewFragment extends Fragment{

    private ArrayList<Song> mSongList;
    private ImageView mAlbumArtView;
    private CustomTextView mAlbumTitle,mArtistTitle,mNumOfSongs;
    private DetailViewListAdapter mDetailViewListAdapter;
    private ImageView mCoverArt;

    private ListView mSongListView;
    private FragmentChangeListener mListener;
    private static final String TAG = DetailViewFragment.class.getSimpleName();

    private int mPosition;

    public DetailViewFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.detail_activity, container, false);

        InitializeApp initInstance = InitializeApp.getInstance();

        initInstance.getBackgroundImage();

        // Requires a "position" argument, which indexes MainActivity's album list.
        mPosition = getArguments().getInt("position");

        String albumTitle = ((Album)((MainActivity) getActivity()).getAllAlbums().get(mPosition)).getTitle();

        if(mSongList == null){
            mSongList = new ArrayList<Song>();
        }

        SongsManager smInstance = SongsManager.getInstance(getContext());

        // Without a title no query is made, and the list stays empty.
        if(albumTitle != null)
            smInstance.getSongsForAlbum(albumTitle);


        // The adapter starts on a placeholder list. refreshList replaces it through setSongList.
        mDetailViewListAdapter = new DetailViewListAdapter(getContext(), mSongList);

        mSongListView = (ListView) rootView.findViewById(R.id.detail_activity_list);
        mSongListView.setAdapter(mDetailViewListAdapter);

        mAlbumArtView = (ImageView) rootView.findViewById(R.id.detail_activity_album_image);
        mArtistTitle = (CustomTextView) rootView.findViewById(R.id.detail_activity_album_artist);
        mAlbumTitle = (CustomTextView) rootView.findViewById(R.id.detail_activity_album_title);
        mNumOfSongs = (CustomTextView) rootView.findViewById(R.id.detail_activity_num_of_songs);

        // mSongList is read at click time, so clicks use the list most recently given to
        // refreshList.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).songSelected(mSongList, position);
            }
        };

        mSongListView.setOnItemClickListener(listener);

        return rootView;
    }

    public void initialistHeader(){

        // Nothing to show without a first song
        if (mSongList.isEmpty())
            return;

        // The header takes the artist and album from the first song for the whole album.
        final Song tempSong = new Song(mSongList.get(0));

        mArtistTitle.setText(tempSong.getArtist());
        mAlbumTitle.setText(tempSong.getAlbum());

        if (mSongList.size() > 0){
            int numOfSongs = mSongList.size();
            // Singular for one song, plural otherwise. For example, 12 gives "12 Songs".
            String songs = (numOfSongs == 1) ? "1 Song" : numOfSongs + " Songs";
            mNumOfSongs.setText(songs);
        }

        String albumArtString = tempSong.getAlbumArt();

        // A cached art file named after the album is preferred over the song's albumArt string.
        File file = new File(Constants.APP_DIR_PATH_FOR_ALBUM_ART + tempSong.getAlbum());
        if(file.exists()){
            Picasso.with(getContext())
                    .load(file)
                    .placeholder(R.drawable.placeholder)
                    .resize(190,190)
                    .centerCrop()
                    .into(mAlbumArtView);
        } else {
            // Without a cached file, art loads from the song's albumArt, and the placeholder is
            // picked by position.
            Picasso.with(getContext())
                    .load(albumArtString)
                    .placeholder(Utility.getPlaceHolder(getContext(), mPosition))
                    .into(mAlbumArtView);
        }
    }

    public void setFirstFragmentListener(FragmentChangeListener l){
        this.mListener = l;
    }

    public void refreshList(ArrayList<Song> songList){
        // Keeps a reference to the caller's list, so the click handler sees this list too.
        mSongList = songList;

        if(mDetailViewListAdapter != null){
            mDetailViewListAdapter.setSongList(mSongList);
            mDetailViewListAdapter.notifyDataSetChanged();
        }

        // Uses the header views, so it must run after onCreateView.
        initialistHeader();
    }

    public void backpressed(){

        // Code 1 marks the album screen. The position is passed back so the album list can restore
        // it.
        mListener.onSwitchToNextFragment(1, mPosition);
    }

}
