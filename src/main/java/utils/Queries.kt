/*
 * Turns MediaStore audio cursors into Song objects, and escapes quotes for SQL strings built by
 * hand. Required columns are looked up on every row and throw if they are absent; optional ones
 * are looked up once and read only when present.
 */
package utils

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import com.callaza.horizon.models.Song

/** Doubles the quotes of [value], so that it stays one SQL string literal. */
fun sanitizeForQuery(value: String): String = value.replace("'", "''")

/**
 * The songs of the MediaStore rows in [cursor], in its order; columns it lacks (artist_id, album_id, track,
 * _data) are left at their defaults. The cursor is closed; null gives no songs.
 */
fun songsFromCursor(cursor: Cursor?): Collection<Song> {
    val songs = ArrayList<Song>()
    // use closes the cursor even if a row throws; rows are read from the cursor's current position
    // onward, so rows a moved cursor has already passed are skipped.
    cursor?.use {
        val artistIdColumn = it.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)
        val albumIdColumn = it.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
        val trackColumn = it.getColumnIndex(MediaStore.Audio.Media.TRACK)
        val dataColumn = it.getColumnIndex(MediaStore.Audio.Media.DATA)
        while (it.moveToNext()) {
            // The album id is read once because it feeds both the song and its art URI, e.g. 42
            // gives a URI ending in /42; without the column it is -1.
            val albumId = if (albumIdColumn >= 0) it.getLong(albumIdColumn) else -1L
            val song = Song(
                it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                if (artistIdColumn >= 0) it.getLong(artistIdColumn) else -1L,
                it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                albumId,
                it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString(),
                it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
                if (trackColumn >= 0) it.getInt(trackColumn) else 0
            )
            // The path is set after construction, and only when the _data column exists.
            if (dataColumn >= 0) song.path = it.getString(dataColumn)
            songs.add(song)
        }
    }
    return songs
}
