/*
 * Static helpers for the home's screens: image decoding and album-art loading, font and storage
 * lookups, and the song-row actions. actOnSongs sends a menu choice to the view model, to a share
 * intent or to addToPlaylist. addToPlaylist reads the playlists from PlaylistRepository and saves
 * the chosen one back.
 */
package utils

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.callaza.horizon.Constants
import com.callaza.horizon.models.Song
import com.callaza.horizon.pro.R
import com.callaza.horizon.ui.home.HomeViewModel
import com.squareup.picasso.Picasso

import models.HomeAction
import repository.PlaylistRepository

import java.io.File

/** Loading of album art and images, the app's typeface, storage roots, and the add-to-playlist chooser. */
object BitmapLoader {

    /**
     * Shows an album's art: an image picked for the album (its path is stored in the default preferences
     * under the album name), else a file named after the album in the album art folder, else [albumArt].
     */
    @JvmStatic
    fun loadAlbumArt(context: Context, imageView: ImageView?, album: String?, albumArt: String?) {
        if (imageView == null) return
        // The album name itself is the preference key, so albums with the same name share one
        // picked image.
        val picked = File(PreferenceManager.getDefaultSharedPreferences(context).getString(album, "")!!)
        // The folder path and the album name are joined as they are, so the file's name is exactly
        // the album name.
        val saved = File(Constants.APP_DIR_PATH_FOR_ALBUM_ART + album)
        // A null or empty albumArt passes a null Uri to Picasso instead of being parsed.
        val request = when {
            picked.exists() -> Picasso.with(context).load(picked)
            saved.exists() -> Picasso.with(context).load(saved)
            else -> Picasso.with(context).load(if (albumArt.isNullOrEmpty()) null else Uri.parse(albumArt))
        }
        // The placeholder shows while the image loads and also stands in when loading fails.
        request.placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(imageView)
    }

    /** Decodes the image file at [path], sampled down to about [width] x [height]; -1 keeps the full size. */
    @JvmStatic
    fun decodeFile(path: String, width: Int, height: Int): Bitmap? {
        val options = BitmapFactory.Options()
        // First pass: with inJustDecodeBounds set, only outWidth and outHeight are filled and no
        // pixels are allocated; the second pass gives null if the file cannot be decoded.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = calculateSampleSize(options, width, height)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    /** The largest power of two that keeps the decoded image at least [width] x [height]; 1 for -1 sizes. */
    @JvmStatic
    fun calculateSampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
        var sampleSize = 1
        // Any size of zero or less keeps 1, not only -1.
        if (width > 0 && height > 0) {
            // Doubles while one more halving still meets both sizes; e.g. 4000x3000 for 500x500: 2
            // gives 2000x1500 and 4 gives 1000x750, while 8 would give a height of 375, so the
            // result is 4.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
        }
        return sampleSize
    }

    /** The app's font, from the assets, bold when asked. */
    @JvmStatic
    fun getTypeface(context: Context, bold: Boolean): Typeface {
        // The font is read from the assets on every call; nothing here caches it.
        val typeface = Typeface.createFromAsset(context.assets, "fonts/JosefinSans.ttf")
        return if (bold) Typeface.create(typeface, Typeface.BOLD) else typeface
    }

    /** The roots of the removable storages (not the primary one), e.g. "/storage/1A2B-3C4D". */
    @JvmStatic
    fun getStorageDirectories(context: Context?): Array<String> =
        context!!.getExternalFilesDirs(null).drop(1).filterNotNull()
            .map { it.absolutePath.substringBefore("/Android/") }.toTypedArray()

    /** A row menu's action on [songs]: play (1), add to queue (2), add to a playlist (3), shuffle (6) or share (7). */
    @JvmStatic
    fun actOnSongs(fragment: Fragment, viewModel: HomeViewModel, songs: List<Song>, action: Int) {
        when (action) {
            Constants.ID_PLAY -> viewModel.playSongs(songs, 0)
            Constants.ID_ADD_TO_NOW_PLAYING -> {
                for (song in songs) {
                    // One action per song, in list order, so the songs join the queue in that
                    // order; the toast shows once.
                    viewModel.dispatch(HomeAction.AddToNowPlaying(song))
                }
                Toast.makeText(fragment.context, "Added to Now Playing", Toast.LENGTH_SHORT).show()
            }
            Constants.ID_ADD_TO_PLAYLIST -> addToPlaylist(fragment.activity, songs)
            // shuffled() plays a new shuffled list, and the caller's list keeps its order.
            Constants.ID_SHUFFLE -> viewModel.playSongs(songs.shuffled(), 0)
            Constants.ID_SHARE -> shareSongs(fragment, songs)
        }
    }

    /** Shares the file of [song] through a chooser. */
    @JvmStatic
    fun shareSong(fragment: Fragment, song: Song) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "audio/*"
        share.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id))
        fragment.startActivity(Intent.createChooser(share, "Share Sound File"))
    }

    /** Shares the files of [songs] through a chooser. */
    @JvmStatic
    fun shareSongs(fragment: Fragment, songs: List<Song>) {
        // putParcelableArrayListExtra takes an ArrayList, so the URIs are copied into one.
        val uris = ArrayList<Uri>(songs.map { ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.id) })
        val share = Intent(Intent.ACTION_SEND_MULTIPLE)
        share.type = "audio/*"
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        fragment.startActivity(Intent.createChooser(share, "Share Sound Files"))
    }

    /** Asks which stored playlist to add [song] to, and adds it at the end of the chosen one. */
    @JvmStatic
    fun addToPlaylist(activity: Activity?, song: Song) {
        addToPlaylist(activity, listOf(song))
    }

    /** Asks which stored playlist to add [songs] to, and adds them at the end of the chosen one. */
    @JvmStatic
    fun addToPlaylist(activity: Activity?, songs: List<Song>) {
        // Throws on a null activity; the playlists are read on the calling thread before the
        // dialog opens.
        val repository = PlaylistRepository.getInstance(activity!!)
        val playlists = repository.getPlaylists()
        // With no stored playlists, no dialog is shown and nothing is added.
        if (playlists.isEmpty()) return
        AlertDialog.Builder(activity)
            .setTitle("Select Playlist")
            .setItems(playlists.map { it.name }.toTypedArray()) { _, which ->
                val playlist = playlists[which]
                // Ids are appended as given, repeats included; savePlaylist then rewrites the
                // stored song list from this whole list.
                playlist.songIds.addAll(songs.map { it.id })
                repository.savePlaylist(playlist)
            }
            .setNegativeButton("cancel", null)
            .show()
    }
}
