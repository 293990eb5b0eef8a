package chat.noko.core.billing

/**
 * Purchase entry point without store billing: nothing is launched and every purchase reports
 * [PurchaseOutcome.Unsupported].
 */
object PurchaseManager {

    /**
     * Always false here, so callers can hide purchase UI instead of starting a flow that can only
     * report Unsupported.
     */
    val isSupported: Boolean = false

    suspend fun purchaseHalo(): PurchaseOutcome = PurchaseOutcome.Unsupported

    suspend fun purchaseCe(): PurchaseOutcome = PurchaseOutcome.Unsupported

    suspend fun purchaseCredits(productId: String): PurchaseOutcome = PurchaseOutcome.Unsupported

    /**
     * Empty map, so callers must handle a product id with no price.
     */
    suspend fun creditPackPrices(): Map<String, String> = emptyMap()

    suspend fun hasSuspendedSubscription(): Boolean = false
}
