/*
 * Loads the device's music library from the media store and turns its rows into Song, Album and
 * Artist lists, and fetches album cover images from a web service into a local folder. Callers get
 * the single instance through getInstance, register a QueryCompleteListener, then call one of the
 * get methods. Each get method starts an asynchronous query tagged with an integer token.
 * onQueryComplete builds the list for that token and hands it to the listener along with the
 * token. Album results may also start a chain that requests art for each album, picks the large
 * image from the JSON reply, loads it with Picasso and writes it as a JPEG on a background thread.
 */
package com.callaza.horizon;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.callaza.horizon.interfaces.DownloadAlbumArtListener;
import com.callaza.horizon.interfaces.QueryCompleteListener;
import com.callaza.horizon.models.Album;
import com.callaza.horizon.models.Artist;
import com.callaza.horizon.models.Song;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongsManager {

    /**
     * Created on the first getInstance call and never replaced.
     */
    private static SongsManager mInstance;
    /**
     * Comes from the first getInstance call; contexts passed to later calls are ignored. It backs
     * the preference read, Picasso and the art download task.
     */
    private Context mContext;

    private ArrayList<Song> mAllSongs;
    private ArrayList<Album> mAllAlbums;


    /**
     * Runs media-store queries off the main thread; results come back through onQueryComplete,
     * where the token chooses how the cursor is read.
     */
    private AsyncQueryHandler mQueryHandler;
    private RequestQueue mRequestQueue;
    // Picasso holds a target weakly, so each pending art target is held here until its load ends.
    private final ArrayList<Target> mArtTargets = new ArrayList<>();

    /**
     * Receives each finished list with its token. It may be null, in which case results are
     * dropped but the cursor is still closed.
     */
    private QueryCompleteListener mQueryCompleteListener;

    private final static String TAG = SongsManager.class.getSimpleName();

    private SongsManager(Context context){

        mContext = context;
        mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());

        mQueryHandler = new AsyncQueryHandler(mContext.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor musicCursor) {

                // Tokens 100, 103, 104 and 105 all carry song rows and share one reader. Song
                // lists are delivered only when non-empty, while album and artist lists are
                // delivered even when empty. Unknown tokens fall through to default.
                switch(token){
                    case 100:
                    case 104:
                    case 103:
                    case 105:
                        ArrayList<Song> songList = getSongFromCursor(musicCursor);
                        if(mQueryCompleteListener != null && songList.size() > 0) {
                            mQueryCompleteListener.onQueryCompleted(token, songList);
                        }


                        break;
                   case 101:
                            //get albums from Cursor
                            ArrayList<Album> albumList = new ArrayList<>();
                            // A null or empty cursor leaves albumList empty; the listener still
                            // receives it.
                            if(musicCursor != null && musicCursor.moveToFirst()){
                                //get columns

                                int idColumn = musicCursor.getColumnIndex
                                        (MediaStore.Audio.Media._ID);
                                //get albums
                                int albumColumns = musicCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);

                                int artistColumn = musicCursor.
                                        getColumnIndex
                                                (MediaStore.Audio.Media.ARTIST);
                                do {

                                    // On the albums table _ID is the album's row id, so appending
                                    // it to the album-art content URI gives one art URI per album;
                                    // for id 42 the last path segment is 42.
                                    long thisId = musicCursor.getLong(idColumn);
                                    Uri sArtworkUri = Uri
                                            .parse("content://media/external/audio/albumart");

                                    Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, thisId);

                                    String thisAlbum = musicCursor.getString(albumColumns);
                                    String thisArtist = musicCursor.getString(artistColumn);
                                    Album album = new Album(thisAlbum,albumArtUri.toString(), thisArtist);
                                    albumList.add(album);

                                }
                                while (musicCursor.moveToNext());
                            }

                            // Art downloading is on unless the pref_key_album_art preference has
                            // been turned off. The download task is started before the listener
                            // sees the list.
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            boolean albumArtDownload = sharedPreferences.getBoolean("pref_key_album_art",true);

                            if (albumArtDownload) {
                                // The task receives the list and downloadAlbumArtListener, whose
                                // callback requests art for each album passed back to it.
                                AlbumArtDownloadAsyncTask asyncTask = new AlbumArtDownloadAsyncTask(mContext, albumList,downloadAlbumArtListener);
                                asyncTask.execute();

                            }
                            if (mQueryCompleteListener != null)
                                mQueryCompleteListener.onQueryCompleted(token, albumList);


                        break;

                    case 102:
                            //get artists from Cursor
                            ArrayList<Artist> artistList = new ArrayList<>();
                            // As with albums, a null or empty cursor gives an empty list that is
                            // still delivered.
                            if(musicCursor != null && musicCursor.moveToFirst()){
                                //get columns
                                int idColumn = musicCursor.getColumnIndex
                                        (MediaStore.Audio.Media._ID);
                                //get artists
                                int artistColumn = musicCursor.
                                        getColumnIndex
                                                (MediaStore.Audio.Media.ARTIST);
                                do {
                                    // On the artists table _ID is the artist's row id, stored with
                                    // the name.
                                    long thisId = musicCursor.getLong(idColumn);
                                    String thisArtist = musicCursor.getString(artistColumn);
                                    Artist artist = new Artist(thisArtist, thisId);
                                    artistList.add(artist);

                                }
                                while (musicCursor.moveToNext());
                            }
                            if (mQueryCompleteListener != null)
                                mQueryCompleteListener.onQueryCompleted(token,artistList);

                        break;
                    default:
                        break;

                }
                //close the cursor
                if (musicCursor != null)
                    musicCursor.close();

            }

        };
    }

    /**
     * Routes the download task back into this class: every album it is handed goes through
     * downloadAlbumArt with its title and artist.
     */
    private DownloadAlbumArtListener downloadAlbumArtListener = new DownloadAlbumArtListener() {
        @Override
        public void downloadArtworkForAlbums(ArrayList<Album> albums) {

            for (Album album : albums) {
                downloadAlbumArt(album.getTitle(), album.getArtist());

            }
        }
    };

    /**
     * Builds an album-info request from the album and artist names and queues it. Nothing is
     * returned; the image is saved later by saveImageFromUrl. Albums missing either name are
     * skipped.
     */
    private void downloadAlbumArt(String album, String artist) {
        if (artist == null || album == null)
            return;
        String albumEncoded = "";
        String artistEncoded ="";
        // Both names are URL-encoded as UTF-8 so spaces and symbols survive in the query string;
        // for example "Rock & Roll" becomes "Rock+%26+Roll".
        try {
            albumEncoded = URLEncoder.encode(album,"utf-8");
            artistEncoded = URLEncoder.encode(artist,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = "http://ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY" +
                "&artist=" + artistEncoded +
                "&album=" + albumEncoded +
                "&format=json";

        Utility.log(TAG, "Request album art called " + url);

        final JsonObjectRequest albumArtRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utility.log(TAG, response.toString());

                        try {
                            // The reply must hold an album object. If it doesn't, or any expected
                            // key is missing, the JSONException ends the handler without saving
                            // anything.
                            JSONObject albumObj = response.getJSONObject("album");
                            if (albumObj.has("image")) {

                                // The file name comes from the name in the reply, not the title
                                // that was requested, so the saved file follows the service's
                                // spelling.
                                String title = albumObj.getString("name");
                                JSONArray imageObj = albumObj.getJSONArray("image");
                                JSONObject image;
                                // Every image entry marked large with a non-empty URL is saved. If
                                // several match, each load writes the same file name and the last
                                // to finish remains.
                                for (int i = 0; i < imageObj.length(); i++) {
                                    image = (JSONObject) imageObj.get(i);
                                    if (image.getString("size").equals("large")) {
                                        String imageUrl = image.getString("#text");
                                        if (imageUrl != null && !imageUrl.isEmpty()) {
                                            saveImageFromUrl(imageUrl, title);
                                        }
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            return;
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network and HTTP failures are only logged; no retry is queued.
                Utility.log(TAG,"Error occured " + error.toString());
            }
        });

        // Volley runs the request on its own threads and posts both listeners back to the main
        // thread.
        mRequestQueue.add(albumArtRequest);
    }
    /**
     * Loads imageUrl with Picasso and, once the bitmap arrives, writes it as a JPEG at quality 80
     * into the album-art folder under the album name. The target is added to mArtTargets before
     * the load and removed in either outcome callback, so the list holds only loads still in
     * flight.
     */
    private void saveImageFromUrl(String imageUrl, final String album)    {
        Utility.log(TAG, "SaveImageFrom Url called for " + album);
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                mArtTargets.remove(this);
                // File writing runs on a new thread so compression and disk work stay off the
                // thread that delivered the bitmap.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        File appDir = new File(Constants.APP_DIR_PATH_FOR_ALBUM_ART);
                        if (!appDir.exists())
                            appDir.mkdirs();

                        // The album name is used directly as the file name; isInsideDir drops
                        // names that would resolve outside the folder, such as one starting with
                        // ../.
                        File file = new File(appDir, album);
                        try {
                            if (!isInsideDir(appDir, file))
                                return;
                            // createNewFile does nothing when the file already exists; the stream
                            // then overwrites the old contents.
                            file.createNewFile();
                            FileOutputStream ostream = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, ostream);
                            ostream.flush();
                            ostream.close();
                        }
                        catch (IOException e)
                        {
                            // Write failures, including a failed canonical path lookup in
                            // isInsideDir, are only logged.
                            Log.e("IOException", e.getLocalizedMessage());
                        }
                    }
                }).start();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                mArtTargets.remove(this);

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        mArtTargets.add(target);
        Picasso.with(mContext).load(imageUrl).into(target);
    }

    /**
     * Tells whether file lies under dir once both paths are made canonical, which resolves . and
     * .. segments. The separator is added to the base so that a sibling sharing a prefix is
     * rejected: with dir /a/art, the file /a/artwork/x is tested against /a/art/ and fails, while
     * /a/art/x passes.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }



    /**
     * Creates the single instance lazily; synchronized so two first callers can't build two
     * instances. The context from that first call is the one kept.
     */
    public static synchronized SongsManager getInstance(Context context) {

        if (mInstance == null)
            mInstance = new SongsManager(context);

        return mInstance;

    }

    /**
     * Requests every music track longer than 10000 ms, that is 10 seconds, sorted by title; the
     * list arrives under token 100.
     */
    public void getAllSongs() {

        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 and " + MediaStore.Audio.Media.DURATION + " > 10000";
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };

        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        mQueryHandler.startQuery(100, null, musicUri, projection, selection, null, sortOrder);

    }

    /**
     * Requests every album, unfiltered and sorted by name; token 101 turns the rows into Album
     * objects and may start art downloads.
     */
    public void getAllAlbums() {

        //query external audio
        Uri musicUri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID
        };

        String sortOrder = MediaStore.Audio.Albums.ALBUM + " ASC";
        mQueryHandler.startQuery(101, null, musicUri, projection, null, null, sortOrder);

    }

    /**
     * Requests every artist sorted by name; token 102 turns the rows into Artist objects.
     */
    public void getAllArtists() {
        //query external audio
        Uri musicUri = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media._ID
        };

        String sortOrder = MediaStore.Audio.Media.ARTIST + " ASC";

        mQueryHandler.startQuery(102, null, musicUri, projection, null, null, sortOrder);
    }

    /**
     * Requests one artist's music tracks, matched by exact name and sorted by title, under token
     * 104.
     */
    public void getSongsForArtist(String currentArtist) {

        // Each single quote is doubled so the name stays inside the quoted SQL literal:
        // Rock'n'Roll becomes Rock''n''Roll.
        if (currentArtist.contains("'")) {

            currentArtist = currentArtist.replaceAll("'", "''");
        }
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 and " + MediaStore.Audio.Media.DURATION + " > 10000 and " + MediaStore.Audio.Media.ARTIST +
                "='" + currentArtist + "'";

        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };

        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        mQueryHandler.startQuery(104, null, musicUri, projection, selection, null, sortOrder);


    }


    /**
     * Requests one album's tracks, matched by exact album name and in track-number order, under
     * token 103. Quotes are doubled the same way as for artists.
     */
    public void getSongsForAlbum(String currentAlbum) {

        if (currentAlbum.contains("'")) {

            currentAlbum = currentAlbum.replaceAll("'", "''");
        }


        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 and " + MediaStore.Audio.Media.DURATION + " > 10000 and " + MediaStore.Audio.Media.ALBUM +
                "='" + currentAlbum + "'";



        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };
        //order the songs by track number
        String sortOrder = MediaStore.Audio.Media.TRACK + " ASC";
        mQueryHandler.startQuery(103, null, musicUri, projection, selection, null, sortOrder);




    }

    /**
     * Requests the tracks whose ids are in songIds, sorted by title, under token 105.
     * getRecentlyAddedSongs uses the same token, so the listener receives both kinds of result
     * alike.
     */
    public void getMatchingSongs(ArrayList<Long> songIds) {

        // at most 999 ids are passed as selection arguments
        int listSize = songIds.size();

        if (listSize > 999) {

            listSize = 999;
        }
        // One ? placeholder is built per id and the ids go in as selection arguments; for three
        // ids the clause ends with _ID IN (?,?,?).
        String[] selectionargs = new String[listSize];
        StringBuilder questionsString =
                new StringBuilder(selectionargs.length * 2 - 1); // -1 to skip trailing ","
        questionsString.append("?");
        for(int i = 0; i < selectionargs.length; i++) {
            if (i != 0) {
                // Tack on a ',' in front of each entry, but skip the trailing one
                questionsString.append(",?");
            }
            selectionargs[i] = "" + String.valueOf(songIds.get(i));
        }


        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 and " + MediaStore.Audio.Media.DURATION + " > 10000 and " + MediaStore.Audio.Media._ID + " IN ("

                + questionsString.toString() + ")";

        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };
        //order the songs by title
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        mQueryHandler.startQuery(105, null, musicUri, projection, selection, selectionargs, sortOrder);

    }

    /**
     * Requests every music track longer than 10 seconds, newest first by date added, delivered
     * under token 105.
     */
    public void getRecentlyAddedSongs() {

        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 and " + MediaStore.Audio.Media.DURATION + " > 10000";
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID
        };

        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";

        mQueryHandler.startQuery(105, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);
    }


    /**
     * Deletes the given songs' media-store rows by id, using the same placeholder scheme as
     * getMatchingSongs. It runs on the query handler under token 200. The handler overrides only
     * onQueryComplete, so no listener hears when the delete finishes.
     */
    public void deleteSongs(ArrayList<Song> songsToDelete) {
        String[] selectionargs = new String[songsToDelete.size()];
        StringBuilder questionsString =
                new StringBuilder(selectionargs.length * 2 - 1); // -1 to skip trailing ","
        questionsString.append("?");
        for(int i = 0; i < selectionargs.length; i++) {
            if (i != 0) {
                // Tack on a ',' in front of each entry, but skip the trailing one
                questionsString.append(",?");
            }
            selectionargs[i] = "" + songsToDelete.get(i).getId();
        }


        String selection = MediaStore.Audio.Media._ID + " IN ("

                + questionsString.toString() + ")";

        Uri trackUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        mQueryHandler.startDelete(200, null, trackUri, selection, selectionargs);

    }

    /**
     * Turns each row of a song cursor into a Song, in cursor order. Columns are read by name, so
     * the differing projection orders of the callers don't matter. A null or empty cursor gives an
     * empty list. The cursor is left open; onQueryComplete closes it.
     */
    private ArrayList<Song> getSongFromCursor(Cursor musicCursor) {

            //create array for results
            ArrayList<Song> songList = new ArrayList<>();
            //iterate through results
            if (musicCursor != null && musicCursor.moveToFirst()) {
                //get columns
                int idColumn = musicCursor.getColumnIndex
                        (MediaStore.Audio.Media._ID);
                int titleColumn = musicCursor.getColumnIndex
                        (MediaStore.Audio.Media.TITLE);
                int artistColumn = musicCursor.
                        getColumnIndex
                                (MediaStore.Audio.Media.ARTIST);
                int durationColumn = musicCursor.getColumnIndex
                        (MediaStore.Audio.Media.DURATION);

                int albumName = musicCursor.
                        getColumnIndex
                                (MediaStore.Audio.Media.ALBUM);
                int albumArtId = musicCursor.
                        getColumnIndex
                                (MediaStore.Audio.Media.ALBUM_ID);

                int filePath = musicCursor.
                        getColumnIndex
                                (MediaStore.Audio.Media.DATA);




                //add songs to list
                do {
                    long thisId = musicCursor.getLong(idColumn);

                    String thisTitle = musicCursor.getString(titleColumn);
                    String thisArtist = musicCursor.getString(artistColumn);
                    String thisAlbum = musicCursor.getString(albumName);

                    long thisDuration = musicCursor.getLong(durationColumn);
                    // The art URI is built from ALBUM_ID, so all songs of one album share one art
                    // URI.
                    long thisArtId = musicCursor.getLong(albumArtId);
                    Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");

                    Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, thisArtId);
                    String path = musicCursor.getString(filePath);

                    Song song = new Song(thisId, thisTitle, thisArtist, thisAlbum, albumArtUri.toString(), thisDuration, path);
                    songList.add(song);


                }
                while (musicCursor.moveToNext());
            }

            return songList;

    }

    /**
     * Only one listener is held. Setting a new one replaces the old, and pending queries report to
     * whichever is set when they finish.
     */
    public void setQueryCompleteListener(QueryCompleteListener queryCompleteListener) {
        mQueryCompleteListener = queryCompleteListener;
    }

    private boolean doesContain(ArrayList<String> artistsToCheck, String artistToFind) {

        for (String artist : artistsToCheck){

            if (artist.equals(artistToFind))
                return true;
        }
        return false;
    }



}
