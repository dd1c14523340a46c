package androidx.fragment.app

/** The shuffle mode kept in the preference "pref_shuffle": 1 off, 2 on. The preference holds the mode's own number. */
object a_2 {
    /** The shuffle mode a preference value stands for. */
    @JvmStatic
    fun a(value: Int): Int = value

    /** The preference value of a shuffle mode. */
    @JvmStatic
    fun c(mode: Int): Int = mode
}
