/*
 * Room access to the playlists table and the playlist_songs join table, whose rows tie a playlist
 * id to a song id at a position. Reads return playlists by name, ignoring case, and a playlist's
 * song ids in position order. The two open methods run their deletes and inserts in one
 * transaction, so a failure leaves the old rows in place.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.callaza.horizon.data.source.PlaylistSongsTable
import com.callaza.horizon.data.source.Playlists

@Dao
abstract class PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY name COLLATE NOCASE")
    abstract fun getPlaylists(): List<Playlists>

    /**
     * Ordering by position returns the order that replaceSongs wrote.
     */
    @Query("SELECT songId FROM playlist_songs WHERE playlistId = :playlistId ORDER BY position")
    abstract fun getSongIds(playlistId: Long): List<Long>

    /**
     * Returns the new row id.
     */
    @Insert
    abstract fun insert(playlist: Playlists): Long

    @Update
    abstract fun update(playlist: Playlists)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId")
    abstract fun deleteSongs(playlistId: Long)

    @Insert
    abstract fun insertSongs(songs: List<PlaylistSongsTable>)

    @Query("DELETE FROM playlists WHERE id = :playlistId")
    abstract fun delete(playlistId: Long)

    /** The playlist and its songs are removed together. */
    @Transaction
    open fun deletePlaylist(playlistId: Long) {
        deleteSongs(playlistId)
        // Songs are deleted first, so no playlist_songs row is left pointing at a deleted
        // playlist.
        delete(playlistId)
    }

    /** The playlist's songs become [songIds], in that order. */
    @Transaction
    open fun replaceSongs(playlistId: Long, songIds: List<Long>) {
        deleteSongs(playlistId)
        // Positions are numbered from 0; for example, ids [9, 4] become rows (position 0, song 9)
        // and (position 1, song 4).
        insertSongs(songIds.mapIndexed { position, songId -> PlaylistSongsTable(playlistId, position, songId) })
    }
}
