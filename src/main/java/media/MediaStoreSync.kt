/*
 * One shared instance serves the whole app. It caches the excluded folders between queries, and
 * prepare clears that cache. Every song query goes through querySongs, which builds one selection
 * from the duration floor and the excluded folders.
 */
package media

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.MediaStore

import com.callaza.horizon.models.Song

import utils.songsFromCursor

/**
 * Reads the device's library from the MediaStore. Songs under an excluded folder, and songs not longer
 * than the minimum duration of the ignore-short-tracks preference, are left out.
 */
class MediaStoreSync {
    /** Absolute paths of the excluded folders; read from the preferences when null. */
    var excludedFolders: MutableSet<String>? = null

    /** Drops the excluded folders read before, so that the next query reads them again. */
    fun prepare() {
        excludedFolders = null
    }

    /** The minimum duration in ms: the ignore-short-tracks preference holds an index into [MIN_DURATIONS]. */
    fun minDuration(context: Context): Long {
        // The preference is stored as a string and defaults to "1", which gives 10000 ms. It must
        // hold a value from 0 to 3, or the parse or the lookup throws.
        val index = PreferenceManager.getDefaultSharedPreferences(context).getString(IGNORE_SHORT_TRACKS_KEY, "1")!!
        return MIN_DURATIONS[index.toInt()]
    }

    /** The library's songs, sorted by title. */
    fun getSongs(context: Context): List<Song> =
        querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)

    /** The songs of the genre with the MediaStore id [genreId], sorted by title. */
    fun getGenreSongs(context: Context?, genreId: Int): Collection<Song> =
        querySongs(context!!, MediaStore.Audio.Genres.Members.getContentUri("external", genreId.toLong()))

    /** Deletes the songs from the MediaStore, which deletes their files. */
    fun deleteSongs(context: Context?, songs: List<Song>?) {
        // A null or empty list returns before any query is made.
        if (songs.isNullOrEmpty()) return
        // There is one placeholder per song: three songs give _id IN (?,?,?), with their ids as
        // the arguments.
        val selection = MediaStore.Audio.Media._ID + " IN (" + songs.joinToString(",") { "?" } + ")"
        context!!.contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection,
            songs.map { it.id.toString() }.toTypedArray())
    }

    private fun querySongs(context: Context, uri: Uri): List<Song> {
        // The set is read once and cached, so a later change to the stored set is seen only after
        // prepare.
        val excluded = excludedFolders ?: PreferenceManager.getDefaultSharedPreferences(context)
            .getStringSet(EXCLUDED_FOLDERS_KEY, HashSet())!!.toMutableSet().also { excludedFolders = it }
        // Songs must be strictly longer than the minimum. With the 10000 ms default, a song of
        // exactly 10 s is left out.
        val selection = StringBuilder(MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.DURATION + " > ?")
        val args = arrayListOf(minDuration(context).toString())
        // Each folder adds one NOT LIKE. For folder /x/Talks, the selection gains AND _data NOT
        // LIKE ? with the argument /x/Talks/%, which drops songs in that folder and its
        // subfolders.
        for (folder in excluded) {
            selection.append(" AND ").append(MediaStore.Audio.Media.DATA).append(" NOT LIKE ?")
            args.add("$folder/%")
        }
        return songsFromCursor(context.contentResolver.query(uri, PROJECTION, selection.toString(),
            args.toTypedArray(), MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC")).toList()
    }

    companion object {
        const val IGNORE_SHORT_TRACKS_KEY = "pref_key_ignore_short_tracks"
        private const val EXCLUDED_FOLDERS_KEY = "com.callaza.EXCLUDED_FOLDERS_KEY"
        /** The choices of the ignore-short-tracks preference, in ms: off, 10, 30 and 60 seconds. */
        private val MIN_DURATIONS = longArrayOf(0, 10000, 30000, 60000)
        private val PROJECTION = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK
        )

        /**
         * Kotlin code reaches the object as instance, and Java code as a field or through
         * getInstance(). Its cache is therefore shared by all callers.
         */
        @JvmField
        val instance = MediaStoreSync()

        @JvmStatic
        fun getInstance(): MediaStoreSync = instance
    }
}
