/*
 * Converts playlists between the app model and the Room DAO; a playlist's name is one row, and its
 * song ids are read with a second DAO call.
 */
package repository

import android.content.Context

import com.callaza.horizon.data.source.AppDatabase
import com.callaza.horizon.data.source.Playlists
import com.callaza.horizon.models.Playlist

/** The playlists, kept in the app's Room database. */
class PlaylistRepository private constructor(context: Context) {
    private val playlistDao = AppDatabase.getDatabase(context).playlistDao()

    /**
     * Makes one DAO query for the rows plus one song-id query per playlist; the ids come back
     * mutable, so callers can append to them before saving.
     */
    fun getPlaylists(): List<Playlist> = playlistDao.getPlaylists().map {
        Playlist(it.name, it.id, playlistDao.getSongIds(it.id).toMutableList())
    }

    /** Stores the playlist and its songs; a new playlist (id 0) gets its id here. */
    fun savePlaylist(playlist: Playlist): Long {
        // The passed object's id is overwritten with the inserted row's id, so saving it again
        // updates that row instead of inserting a copy.
        if (playlist.id == 0L) {
            playlist.id = playlistDao.insert(Playlists(name = playlist.name))
        } else {
            playlistDao.update(Playlists(playlist.id, playlist.name))
        }
        playlistDao.replaceSongs(playlist.id, playlist.songIds)
        return playlist.id
    }

    fun updateSongs(playlistId: Long?, songIds: List<Long>) {
        // A null id does nothing.
        if (playlistId != null) playlistDao.replaceSongs(playlistId, songIds)
    }

    fun renamePlaylist(playlistId: Long, name: String) {
        playlistDao.update(Playlists(playlistId, name))
    }

    /** Removes the playlist and its songs. */
    fun deletePlaylist(playlistId: Long) {
        playlistDao.deletePlaylist(playlistId)
    }

    companion object {
        private var instance: PlaylistRepository? = null

        @JvmStatic
        fun initialize(context: Context) {
            getInstance(context)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PlaylistRepository =
            instance ?: PlaylistRepository(context.applicationContext).also { instance = it }
    }
}
