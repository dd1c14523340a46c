/*
 * Writes tagged WAV files for tests and registers the MediaStore provider class under the
 * authority "media", indexing a folder, so content queries see those files. Each file is a plain
 * 8-bit mono PCM WAV whose length follows from its seconds, and jaudiotagger then adds the title,
 * artist, album and genre tags.
 */
package host

import android.os.Environment

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.Robolectric

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

/** Tagged audio files written for a test, and the MediaStore stand-in registered over them. */
object AudioFolder {
    /** The device's music folder under Robolectric's external storage. */
    fun music(): File = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }

    /** Writes a silent WAV file of [seconds] seconds with the given tags. */
    fun write(file: File, title: String, artist: String, album: String, genre: String, seconds: Int): File {
        // Silences jaudiotagger's logging.
        Logger.getLogger("org.jaudiotagger").level = Level.OFF
        file.parentFile!!.mkdirs()
        val rate = 8000
        // One byte per sample on one channel, so 12 seconds make 96000 data bytes.
        val data = seconds * rate
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts the 36 header bytes after this field plus the data.
        header.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        header.put("data".toByteArray()).putInt(data)
        // Fills the data with 128, the midpoint of 8-bit unsigned PCM, which is silence.
        file.outputStream().use { it.write(header.array()); it.write(ByteArray(data) { 128.toByte() }) }
        val audio = AudioFileIO.read(file)
        // Creates a tag when the file has none, and commit then writes the four fields into the
        // file.
        val tag = audio.tagOrCreateAndSetDefault
        tag.setField(FieldKey.TITLE, title)
        tag.setField(FieldKey.ARTIST, artist)
        tag.setField(FieldKey.ALBUM, album)
        tag.setField(FieldKey.GENRE, genre)
        audio.commit()
        return file
    }

    /** Registers the MediaStore stand-in for the authority "media", indexing [folder]. */
    fun register(folder: File): MediaStoreProvider =
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").apply { index(folder) }
}
