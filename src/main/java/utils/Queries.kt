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
    cursor?.use {
        val artistId = it.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)
        val albumId = it.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)
        val track = it.getColumnIndex(MediaStore.Audio.Media.TRACK)
        val data = it.getColumnIndex(MediaStore.Audio.Media.DATA)
        while (it.moveToNext()) {
            val album = if (albumId >= 0) it.getLong(albumId) else -1L
            val song = Song(
                it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                if (artistId >= 0) it.getLong(artistId) else -1L,
                it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                album,
                it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album).toString(),
                it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
                if (track >= 0) it.getInt(track) else 0
            )
            if (data >= 0) song.path = it.getString(data)
            songs.add(song)
        }
    }
    return songs
}
