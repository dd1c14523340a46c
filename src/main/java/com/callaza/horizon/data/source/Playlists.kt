package com.callaza.horizon.data.source

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A playlist's row: its id and name. Its songs are rows of PlaylistSongsTable. */
@Entity(tableName = "playlists")
data class Playlists(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String
)
