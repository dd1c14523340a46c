/*
 * Folders always pass, so a walk can go down into them. The extension is lowercased, so Song.MP3
 * passes just as song.mp3 does.
 */
package media

import java.io.File
import java.io.FileFilter

/** Accepts folders and audio files (by their extension), the entries the folder lists and scans walk through. */
class MediaFileFilter : FileFilter {
    override fun accept(file: File): Boolean =
        file.isDirectory || file.extension.lowercase() in AUDIO_EXTENSIONS

    companion object {
        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "wma", "amr", "3gp", "mid")
    }
}
