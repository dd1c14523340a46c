/*
 * Checks a list of albums for artwork in the background and collects the albums that have none. An
 * album counts as lacking art when its art URI yields no bitmap from the media store and no file
 * named after its title exists in the app's album-art directory. When the background pass
 * finishes, the task stops its Volley request queue on the UI thread and passes the collected list
 * to the listener.
 */
package com.callaza.horizon;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callaza.horizon.interfaces.DownloadAlbumArtListener;
import com.callaza.horizon.models.Album;

import java.io.File;
import java.util.ArrayList;

public class AlbumArtDownloadAsyncTask extends AsyncTask<Void, Void, Void> {
    Context mContext;
    private static final String TAG = AlbumArtDownloadAsyncTask.class.getSimpleName();
    ArrayList<Album> albums;
    DownloadAlbumArtListener callbackReceiver;
    /**
     * Albums found to lack artwork; filled only in doInBackground and read in onPostExecute once
     * that loop has finished.
     */
    ArrayList<Album> downloadArtwork;
    private RequestQueue mRequestQueue;

    public AlbumArtDownloadAsyncTask(Context context, ArrayList<Album> albums, DownloadAlbumArtListener callbackReceiver) {
        mContext = context;
        this.albums = albums;
        this.callbackReceiver = callbackReceiver;
        // Uses the application context, so the queue is not tied to the caller's context; it is
        // stopped in onPostExecute.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        downloadArtwork = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        for(Album album : albums) {
            String albumArt = album.getAlbumArt();
            String albumTitle = album.getTitle();
            String artistName = album.getArtist();
            // A true result means neither source had art, so the album is queued for download.
            if(requestAlbumArtUri(Uri.parse(albumArt), albumTitle, artistName)) {
                downloadArtwork.add(album);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Utility.log(TAG, "onPostExecute " + downloadArtwork.size());
        // Stops the queue before the listener receives the list.
        mRequestQueue.stop();
        callbackReceiver.downloadArtworkForAlbums(downloadArtwork);
    }

    /**
     * Returns true when the album has neither media store artwork nor a cached art file.
     */
    public boolean requestAlbumArtUri(final Uri albumArtUri, String albumTitle, String albumArtist) {
        // Stays null when getBitmap fails, so a bad or unreadable URI is handled the same as
        // having no artwork.
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(
                    mContext.getContentResolver(), albumArtUri);
        } catch(Exception e) {
        }
        if(bitmap == null) {
            // The file name is the title alone with no extension, so an album titled "Abbey Road"
            // is looked up as the directory path followed by "Abbey Road".
            final String bitmapPath = Constants.APP_DIR_PATH_FOR_ALBUM_ART + albumTitle;
            File file = new File(bitmapPath);
            if(!file.exists()) {
                return true;
            }
        }

        return false;
    }
}
