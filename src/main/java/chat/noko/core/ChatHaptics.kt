package chat.noko.core

/**
 * Platform haptic feedback.
 */
interface ChatHaptics {
    /** Light tap for basic UI interaction. */
    fun tap()

    /**
     * Streaming tick, felt while an assistant response streams in. The platform
     * implementation scales [strength] to its own range.
     */
    fun streamTick(strength: Float)

    /** Something went wrong. */
    fun reject()

    /** A successful action. */
    fun confirm()
}
