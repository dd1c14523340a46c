/*
 * Converts between Room rows of user_songs and Song models, field by field and in the same
 * argument order both ways. getSongs reads every row sorted by title; saveSongs replaces the whole
 * table.
 */
package data

import android.content.Context

import com.callaza.horizon.data.source.AppDatabase
import com.callaza.horizon.data.source.UserSongs
import com.callaza.horizon.models.Song

/** The synced library, kept in the app's Room database. */
class DataRepository(context: Context) {
    private val database = AppDatabase.getDatabase(context)

    /** The stored songs, sorted by title. */
    fun getSongs(): List<Song> = database.songDao().getAll().map {
        Song(it.id, it.title, it.artistId, it.artist, it.albumId, it.album, it.albumArt, it.duration, it.track)
    }

    /** The stored library becomes [songs]. */
    fun saveSongs(songs: List<Song>) {
        // Delete and insert share one transaction, so a failed insert rolls back the delete and
        // keeps the old rows.
        database.runInTransaction {
            database.songDao().deleteAll()
            database.songDao().insertAll(songs.map {
                UserSongs(it.id, it.title, it.artistId, it.artist, it.albumId, it.album, it.albumArt, it.duration, it.track)
            })
        }
    }
}
