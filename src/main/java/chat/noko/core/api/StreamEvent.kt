package chat.noko.core.api

/**
 * Events decoded from one streamed reply; Finish marks a clean end, Truncated a mid-generation
 * cut.
 */
sealed class StreamEvent {
    data class Content(val text: String) : StreamEvent()
    /** Reasoning delta streamed while the model reasons. */
    data class Reasoning(val text: String) : StreamEvent()
    /**
     * Tagged text block, kept apart from plain Content by its tag.
     */
    data class Block(val tag: String, val text: String) : StreamEvent()
    /**
     * cachedTokens defaults to zero when the backend reports none.
     */
    data class Usage(val promptTokens: Int, val completionTokens: Int, val cachedTokens: Int = 0) : StreamEvent()
    data class GuardViolation(val code: String, val label: String) : StreamEvent()
    /** Clean completion. [reason] is the backend's finish reason. */
    data class Finish(val reason: String) : StreamEvent()
    /** Signal that the stream was cut mid-generation. */
    data class Truncated(val reason: String) : StreamEvent()
}
