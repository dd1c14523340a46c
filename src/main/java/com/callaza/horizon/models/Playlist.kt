/*
 * Models a stored playlist and passes the playlists page's operations to the PlaylistRepository
 * singleton, fetched again from the context on every call. Lookups by name go through the full
 * playlist list, while the recently added name is answered from MediaStore instead of the store.
 * Returned lists are new ArrayLists, so callers may change them without touching a Playlist's own
 * songIds.
 */
package com.callaza.horizon.models

import android.content.Context
import android.provider.MediaStore

import com.callaza.horizon.Constants

import repository.PlaylistRepository

/** A playlist kept in Room: its name, its id and its songs' ids in their order. */
class Playlist @JvmOverloads constructor(
    var name: String,
    var id: Long = 0,
    var songIds: MutableList<Long> = ArrayList()
) {
    /** The playlists page's calls, served by the Room store. */
    companion object {
        @JvmStatic
        fun getAllPlaylists(context: Context): ArrayList<Playlist> =
            ArrayList(PlaylistRepository.getInstance(context).getPlaylists())

        /** Stores a new, empty playlist and returns its id. */
        @JvmStatic
        fun createPlaylist(context: Context, name: String): Long =
            PlaylistRepository.getInstance(context).savePlaylist(Playlist(name))

        @JvmStatic
        fun renamePlaylist(context: Context, id: Long, name: String) {
            PlaylistRepository.getInstance(context).renamePlaylist(id, name)
        }

        @JvmStatic
        fun deletePlaylist(context: Context, id: Long) {
            PlaylistRepository.getInstance(context).deletePlaylist(id)
        }

        /**
         * The song ids of the stored playlist with this name, in their order; none if there is no such
         * playlist. "Recently Added" is not stored: its songs are the library's, newest first.
         */
        @JvmStatic
        fun getPlaylistSongs(context: Context, name: String): ArrayList<Long> {
            if (name == Constants.RECENTLY_ADDED_PLAYLIST) return recentlyAdded(context)
            // If two playlists share a name, the first in the order the repository returns them
            // wins.
            return ArrayList(getAllPlaylists(context).firstOrNull { it.name == name }?.songIds ?: emptyList())
        }

        private fun recentlyAdded(context: Context): ArrayList<Long> {
            val ids = ArrayList<Long>()
            // A null cursor gives an empty list, and use closes the cursor even if reading throws.
            // IS_MUSIC != 0 drops non-music audio, and DATE_ADDED DESC puts the newest song first.
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media._ID),
                MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC"
            )?.use { while (it.moveToNext()) ids.add(it.getLong(0)) }
            return ids
        }
    }
}
