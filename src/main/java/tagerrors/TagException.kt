package tagerrors

/** A file's tags could not be read or written. */
class TagException(message: String?, cause: Throwable?) : Exception(message, cause)
