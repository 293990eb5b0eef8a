/*
 * Hands out numbered leases kept in a set; consume reports whether any lease is active and then
 * clears them all, so one check uses up every outstanding lease.
 */
package chat.noko.ui.platform

/**
 * Tracks leases that suppress relocking on process-local app background signals.
 */
object RelockSuppression {
    private var nextLeaseId = 1L
    private val activeLeaseIds = mutableSetOf<Long>()

    internal fun arm(): RelockSuppressionLease {
        val leaseId = nextLeaseId++
        activeLeaseIds += leaseId
        return RelockSuppressionLease(leaseId)
    }

    internal fun consume(): Boolean {
        if (activeLeaseIds.isEmpty()) return false
        activeLeaseIds.clear()
        return true
    }

    internal fun release(leaseId: Long) {
        // Removing an id that consume or reset already cleared does nothing.
        activeLeaseIds -= leaseId
    }

    internal fun reset() {
        nextLeaseId = 1L
        activeLeaseIds.clear()
    }
}
