/*
 * Converts between repeat modes and preference values, returning the given number unchanged both
 * ways.
 */
package settings

/**
 * The repeat mode kept in the preference "pref_repeat": 1 off, 2 repeat the song, 3 repeat all.
 * The preference holds the mode's own number.
 */
object RepeatModes {
    @JvmStatic
    fun fromPref(value: Int): Int = value

    @JvmStatic
    fun toPref(mode: Int): Int = mode
}
