package chat.noko.ui.components

/**
 * Process-wide record of when a retry was last clicked, in milliseconds.
 */
internal object RetryShakeHint {
    /**
     * Zero means no retry click has been recorded since the process started.
     */
    var clickedAtMs: Long = 0L
}
