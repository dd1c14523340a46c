package w5

/** The argument type of [d_2.c]. */
interface b_2
