package chat.noko.ui.platform

/** Lease that temporarily suppresses relocking; releasing it more than once has no effect. */
class RelockSuppressionLease internal constructor(private val leaseId: Long) {
    private var released = false

    /**
     * The flag makes a second call return early, so a lease id is only ever removed once.
     */
    internal fun release() {
        if (released) return
        released = true
        RelockSuppression.release(leaseId)
    }
}
