package chat.noko.core.api

/** The stream ended without a terminal marker. */
class StreamTruncatedException(val reason: String) : Exception("stream ended without a terminal marker: $reason")
