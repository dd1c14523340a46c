package playback

/**
 * The now-playing updates the service broadcasts to the home: 1 skipped to the next song, 2 back to
 * the previous one, 3 moved on when a song ended, 4 progress restarted, 5 played or paused. Each is
 * sent under its own number.
 */
object UiUpdateTypes {
    /** The update types. */
    @JvmStatic
    fun all(): List<Int> = listOf(1, 2, 3, 4, 5)

    /** The id an update type is broadcast under. */
    @JvmStatic
    fun broadcastId(type: Int): Int = type
}
