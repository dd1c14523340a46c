/*
 * Reads and writes three tag fields through jaudiotagger. Both read and write open the file with
 * open, which rethrows I/O failures unchanged and wraps any other failure in a TagException. A
 * field name maps to a FieldKey by upper-casing, e.g. "album" to ALBUM.
 */
package tagio

import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import tagdata.TagFields
import tagerrors.TagException
import java.io.File
import java.io.IOException

/** Reads and rewrites the title, artist and album tags of an audio file (through jaudiotagger). */
class TagFileIO {

    /** The file's title, artist and album, in a set named after the file; null when the file has no tags. */
    @Throws(IOException::class, TagException::class)
    fun read(file: File): TagFields? {
        val tag = open(file).tag ?: return null
        val fields = TagFields(file.name)
        for (key in KEYS) {
            fields.put(key, tag.getFirst(fieldKey(key)))
        }
        return fields
    }

    /** Writes the values of [tag], then those of [values] over them, into the file's tags. */
    @Throws(IOException::class, TagException::class)
    fun write(file: File, tag: TagFields, values: TagFields) {
        val audioFile = open(file)
        try {
            // Gives the file a default tag when it has none, so untagged files can be written too.
            val fileTag = audioFile.tagOrCreateAndSetDefault
            // The map sum keeps one entry per key, with the values entries winning, so each field
            // is set once: a title in both sets is written from values.
            for ((key, value) in tag.fields + values.fields) {
                fileTag.setField(fieldKey(key), value)
            }
            audioFile.commit()
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            // This also wraps a TagException from open and an unknown field name rejected by
            // FieldKey.valueOf.
            throw TagException("Could not write the tags of " + file.path, e)
        }
    }

    private fun open(file: File): AudioFile {
        try {
            return AudioFileIO.read(file)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            throw TagException("Could not read the tags of " + file.path, e)
        }
    }

    private fun fieldKey(key: String): FieldKey = FieldKey.valueOf(key.uppercase())

    companion object {
        private val KEYS = listOf("title", "artist", "album")
    }
}
