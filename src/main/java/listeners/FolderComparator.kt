/*
 * Sorts the folder page, and Track.mp3 and track.mp3 compare as equal.
 */
package listeners

import java.io.File

/** Orders the folder page's entries by name, ignoring case. */
object FolderComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        first.name.compareTo(second.name, ignoreCase = true)
}
