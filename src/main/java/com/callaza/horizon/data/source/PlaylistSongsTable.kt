package com.callaza.horizon.data.source

import androidx.room.Entity

/** One song of a playlist, at its position in the playlist. */
@Entity(tableName = "playlist_songs", primaryKeys = ["playlistId", "position"])
data class PlaylistSongsTable(
    val playlistId: Long,
    val position: Int,
    val songId: Long
)
