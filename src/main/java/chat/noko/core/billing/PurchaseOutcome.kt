/*
 * A sealed result of a store purchase: success, failure carrying a PurchaseError, or no store
 * billing on this platform.
 */
package chat.noko.core.billing

/** How a store purchase ended. */
sealed class PurchaseOutcome {
    data object Success : PurchaseOutcome()
    data class Failed(val error: PurchaseError) : PurchaseOutcome()
    /** No store billing on this platform. */
    data object Unsupported : PurchaseOutcome()
}
