/*
 * Declares a single method that takes a b_2 and returns a non-null Any.
 */
package w5

/** Gives the object it holds for a [b_2]. */
interface d_2 {
    fun c(container: b_2): Any
}
