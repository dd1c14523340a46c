/*
 * Carries one song's MediaStore fields through the app and builds its content URI from the id.
 * Identity rests on the id alone: equals and hashCode use only it, so two instances with one id
 * but different titles are equal and collapse into one entry in sets.
 */
package com.callaza.horizon.models

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

import java.io.Serializable

/**
 * One song of the library, as the MediaStore row gives it. The lists, the player and the Room row
 * (UserSongs) all carry this one class.
 */
class Song @JvmOverloads constructor(
    var id: Long,
    var title: String,
    var artistId: Long,
    var artist: String,
    var albumId: Long,
    var album: String,
    var albumArt: String,
    var duration: Long,
    var track: Int? = 0
) : Serializable {
    /** The file's path, where the row gave one. */
    var path: String? = null

    /**
     * For rows without artist and album ids: both become -1, and track keeps its default 0.
     */
    constructor(id: Long, title: String, artist: String, album: String, albumArt: String, duration: Long, path: String?) :
            this(id, title, -1L, artist, -1L, album, albumArt, duration) {
        this.path = path
    }

    /**
     * Copies every field, including path, which the primary constructor does not take.
     */
    constructor(song: Song) :
            this(song.id, song.title, song.artistId, song.artist, song.albumId, song.album, song.albumArt, song.duration, song.track) {
        path = song.path
    }

    /** The album art's content URI, as a string. */
    val artUri: String
        get() = albumArt

    fun getContentUri(): Uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

    override fun equals(other: Any?): Boolean = other is Song && other.id == id

    override fun hashCode(): Int = id.hashCode()
}
