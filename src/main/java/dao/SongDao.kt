/*
 * Room queries on user_songs: every row sorted by title ignoring case, a bulk insert, and a delete
 * of all rows, which DataRepository.saveSongs pairs to replace the library.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.callaza.horizon.data.source.UserSongs

@Dao
interface SongDao {
    @Query("SELECT * FROM user_songs ORDER BY title COLLATE NOCASE")
    fun getAll(): List<UserSongs>

    @Insert
    fun insertAll(songs: List<UserSongs>)

    @Query("DELETE FROM user_songs")
    fun deleteAll()
}
