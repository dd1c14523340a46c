package com.callaza.horizon.data.source

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A song of the synced library, as MIGRATION_1_2 and MIGRATION_2_3 create its table. */
@Entity(tableName = "user_songs")
data class UserSongs(
    @PrimaryKey val id: Long,
    val title: String,
    val artistId: Long,
    val artist: String,
    val albumId: Long,
    val album: String,
    val albumArt: String,
    val duration: Long,
    @ColumnInfo(defaultValue = "0") val track: Int? = 0
)
