/*
 * Buys a credits product and reports the result through shared Compose state. It clears the
 * in-progress product id, runs the caller's callback on success, and records the failure unless
 * the user cancelled.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.core.billing.PurchaseOutcome

internal suspend fun runCreditsPurchase(
        productId: String,
        onPurchased: suspend () -> Unit,
        purchasingId: MutableState<String?>,
        failedError: MutableState<PurchaseError?>
) {
    val outcome = PurchaseManager.purchaseCredits(productId)
    // This is cleared before branching, so the in-progress marker ends on every outcome, including
    // a cancel.
    purchasingId.value = null
    when (outcome) {
        is PurchaseOutcome.Success -> onPurchased()
        is PurchaseOutcome.Failed ->
                if (outcome.error != PurchaseError.CANCELLED) {
                    failedError.value = outcome.error
                }
        // Without store billing the purchase cannot start, which reads as unavailable.
        PurchaseOutcome.Unsupported -> failedError.value = PurchaseError.UNAVAILABLE
    }
}
