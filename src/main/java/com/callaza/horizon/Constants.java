/*
 * Holds shared constants that the rest of the app reads instead of literals. They cover storage
 * path labels, page numbers, preference keys, context-menu action ids, query tokens, view-pager
 * positions, notification ids and actions, and the app's own directories on external storage.
 * Nothing here changes at runtime. The two directory paths are computed once, when the class is
 * first loaded.
 */
package com.callaza.horizon;

import android.os.Environment;

public class Constants {

    /**
     * The storage labels start with a slash so they can be joined directly onto another path.
     */
    public static final String INTERNAL_STORAGE = "/Internal Storage";

    public static final String EXTERNAL_STORAGE = "/External Storage";

    public static final String STORAGE_DIR = "/storage";

    /**
     * Page numbers start at 1, not 0.
     */
    public static final int FIRST_PAGE = 1;

    public static final int SECOND_PAGE = 2;

    public static final int THIRD_PAGE = 3;

    public final static String RECENTLY_ADDED_PLAYLIST = "Recently Added";
    public final static String AUDIO_IDS_KEY = "recently_played";

    public final static String SONG_POSITION_KEY = "position";

    /**
     * Menu action ids run from 1 to 10 and must stay distinct, because a handler tells actions
     * apart by these values.
     */
    public static final int ID_PLAY = 1;
    public static final int ID_ADD_TO_NOW_PLAYING = 2;
    public static final int ID_ADD_TO_PLAYLIST = 3;
    public static final int ID_DELETE = 4;
    public static final int ID_RENAME = 5;
    public static final int ID_SHUFFLE = 6;
    public static final int ID_SHARE = 7;
    public static final int ID_EDIT_TAG = 8;
    public static final int ID_EDIT_SONG = 9;
    public static final int ID_SET_RINGTONE = 10;

    /**
     * The query string ends with "&", so further parameters can be appended directly.
     */
    public static final String ALBUM_ART_URL = "http://ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key=YOUR_API_KEY&";
    public static final String ARTIST_NAME = "artist";
    /**
     * The first path is the emulated storage root, and the second is the primary user's mounted
     * directory inside it.
     */
    public static final String STORAGE_DIR_EMULATED = "/storage/emulated";
    public static final String STORAGE_DIR_EMULATED_MOUNTED = "/storage/emulated/0";

    public static class QueryTokens {
        /**
         * The tokens run from 100 to 105, so each query type gets its own value.
         */
        public static final int AllSongs = 100;
        public static final int AllAlbums = 101;
        public static final int AllArtists = 102;
        public static final int SongsByAlbum = 103;
        public static final int SongsByArtist = 104;
        public static final int PlaylistSongs = 105;
    }

    public static class Amazon {
        public static final String bestSellerSongs = "http://www.amazon.com/Best-Sellers-MP3-Downloads/zgbs/dmusic/digital-music-album/ref=as_li_ss_tl?pf_rd_p=1818777342&pf_rd_s=center-1&pf_rd_t=2101&pf_rd_i=dmusic&pf_rd_m=ATVPDKIKX0DER&pf_rd_r=1R9827VBF90A5WHY0QEC&linkCode=ll2&tag=YOUR_ASSOCIATE_TAG&linkId=YOUR_LINK_ID";
    }

    /**
     * Both paths end in a slash so a file name can be appended directly; AlbumArtDownloadAsyncTask
     * appends an album title to the album-art path.
     */
    public static final String APP_DIR_PATH_FOR_ALBUM_ART = Environment.getExternalStorageDirectory() + "/Impulse/albumart/";
    public static final String APP_DIR_PATH_FOR_RINGTONE = Environment.getExternalStorageDirectory() + "/Impulse/Ringtones/";

    public static class Intent {
        public static final String HAND_WAVE_GESTURE_START = "hand.wave.gesture.start";
        public static final String HAND_WAVE_GESTURE_STOP = "hand.wave.gesture.stop";
    }

    public static class ViewPagerRow {
        /**
         * The positions are zero-based and consecutive, from 0 to 4.
         */
        public static final int ARTIST_POSITION = 0;
        public static final int ALBUM_POSITION = 1;
        public static final int ALL_SONGS_POSITION = 2;
        public static final int PLAYLIST_POSITION = 3;
        public static final int FOLDER_POSITION = 4;
    }


    // Notification
    public static final int NOTIFICATION_ID = 101;
    /**
     * Each action string is distinct, so whatever receives a notification intent can tell which
     * button was pressed.
     */
    public static final String PLAY_PAUSE_FROM_NOTIFICATION = "action.play";
    public static final String NEXT_FROM_NOTIFICATION = "action.next";
    public static final String PREVIOUS_FROM_NOTIFICATION = "action.previous";
    public static final String STOP_FROM_NOTIFICATION = "action.stop";
    public static final String OPEN_APP_FROM_NOTIFICATION = "action.open";
}
