package settings

/** The shuffle mode kept in the preference "pref_shuffle": 1 off, 2 on. The preference holds the mode's own number. */
object ShuffleModes {
    /** The shuffle mode a preference value stands for. */
    @JvmStatic
    fun fromPref(value: Int): Int = value

    /** The preference value of a shuffle mode. */
    @JvmStatic
    fun toPref(mode: Int): Int = mode
}
