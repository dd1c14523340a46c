/*
 * Holds field values under a name, in insertion order; putting a field again replaces its value
 * but keeps its place.
 */
package tagdata

/**
 * A named set of tag values by field name ("title", "artist", "album"), as read from a file or to
 * be written to it.
 */
class TagFields(val name: String) {
    val fields = LinkedHashMap<String, String>()

    fun put(key: String, value: String) {
        fields[key] = value
    }
}
