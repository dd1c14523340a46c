/*
 * Keeps a throwaway SQLite index of audio files: onCreate builds the tables and views, and must
 * run before index. Each index call empties both tables and rebuilds them from the files' tags.
 * The albums and artists views are computed from the audio rows, so they always match the latest
 * index.
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Stand-in for the host's MediaStore, which Robolectric does not have: a content provider for the authority
 * "media" that indexes the audio files under a folder ([index]; tags read with jaudiotagger) into an in-memory
 * SQLite database, and answers the audio, album, artist, genre and genre member queries with the caller's
 * projection, selection and sort order. Deleting a song deletes its file. Tests and the start register it; the
 * manifest does not.
 */
class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        Logger.getLogger("org.jaudiotagger").level = Level.WARNING
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, " +
                "artist_id INTEGER, artist TEXT, album_id INTEGER, album TEXT, duration INTEGER, track INTEGER, " +
                "year INTEGER, is_music INTEGER, date_added INTEGER, mime_type TEXT, genre_id INTEGER)")
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)")
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, COUNT(*) AS numsongs, " +
                "MIN(year) AS minyear, MAX(year) AS maxyear FROM audio GROUP BY album_id")
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums, " +
                "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id")
        return true
    }

    /** Indexes the audio files under [folder] anew; ids of albums, artists and genres follow their names. */
    fun index(folder: File) {
        db.delete("audio", null, null)
        db.delete("genres", null, null)
        val ids = HashMap<String, Long>()
        fun idOf(kind: String, name: String) = ids.getOrPut("$kind:$name") { ids.keys.count { it.startsWith("$kind:") } + 1L }
        val files = folder.walkTopDown().filter { it.isFile }.sortedBy { it.absolutePath }
        for (file in files) {
            val audio = try {
                AudioFileIO.read(file)
            } catch (e: Exception) {
                continue
            }
            val tag = audio.tag
            fun field(key: FieldKey, default: String) = tag?.getFirst(key)?.takeIf { it.isNotEmpty() } ?: default
            val artist = field(FieldKey.ARTIST, "<unknown>")
            val album = field(FieldKey.ALBUM, file.parentFile!!.name)
            val genre = field(FieldKey.GENRE, "")
            val values = ContentValues()
            values.put("_data", file.absolutePath)
            values.put("_display_name", file.name)
            values.put("title", field(FieldKey.TITLE, file.nameWithoutExtension))
            values.put("artist_id", idOf("artist", artist))
            values.put("artist", artist)
            values.put("album_id", idOf("album", album))
            values.put("album", album)
            values.put("duration", Math.round(audio.audioHeader.preciseTrackLength * 1000))
            values.put("track", field(FieldKey.TRACK, "0").toIntOrNull() ?: 0)
            values.put("year", field(FieldKey.YEAR, "0").take(4).toIntOrNull() ?: 0)
            // Every file counts as music here; the Android scanner clears is_music for files in
            // ringtone, alarm and notification folders.
            values.put("is_music", 1)
            values.put("date_added", file.lastModified() / 1000)
            values.put("mime_type", "audio/" + file.extension.lowercase())
            if (genre.isNotEmpty()) {
                val genreId = idOf("genre", genre)
                // Each song gets at most one genre here; Android maps a song to several genres
                // through a separate table.
                values.put("genre_id", genreId)
                db.execSQL("INSERT OR IGNORE INTO genres (_id, name) VALUES (?, ?)", arrayOf(genreId, genre))
            }
            db.insert("audio", null, values)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor {
        val builder = SQLiteQueryBuilder()
        when (matcher.match(uri)) {
            AUDIO -> builder.tables = "audio"
            AUDIO_ID -> {
                builder.tables = "audio"
                builder.appendWhere("_id = " + uri.lastPathSegment!!.toLong())
            }
            ALBUMS -> builder.tables = "albums"
            ARTISTS -> builder.tables = "artists"
            GENRES -> builder.tables = "genres"
            GENRE_MEMBERS -> {
                builder.tables = "audio"
                builder.appendWhere("genre_id = " + uri.pathSegments[3].toLong())
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val where = when (matcher.match(uri)) {
            AUDIO -> selection
            AUDIO_ID -> "_id = " + uri.lastPathSegment!!.toLong() + (if (selection != null) " AND ($selection)" else "")
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        db.query("audio", arrayOf("_data"), where, selectionArgs, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        return db.delete("audio", where, selectionArgs)
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        AUDIO_ID -> db.query("audio", arrayOf("mime_type"), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
        AUDIO, GENRE_MEMBERS -> "vnd.android.cursor.dir/audio"
        else -> null
    }

    /**
     * Throws, unlike Android's MediaStore, which accepts inserts.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("The stand-in MediaStore indexes files; it takes no inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("The stand-in MediaStore indexes files; it takes no updates")

    private companion object {
        const val AUDIO = 1
        const val AUDIO_ID = 2
        const val ALBUMS = 3
        const val ARTISTS = 4
        const val GENRES = 5
        const val GENRE_MEMBERS = 6
        // Only these paths are known, under any volume name; Android's MediaStore also serves
        // playlists, images, video and more.
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("media", "*/audio/media", AUDIO)
            addURI("media", "*/audio/media/#", AUDIO_ID)
            addURI("media", "*/audio/albums", ALBUMS)
            addURI("media", "*/audio/artists", ARTISTS)
            addURI("media", "*/audio/genres", GENRES)
            addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS)
        }
    }
}
