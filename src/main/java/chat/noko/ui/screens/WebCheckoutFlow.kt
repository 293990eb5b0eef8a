package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.webCheckoutError
import chat.noko.ui.platform.UrlOpener

private suspend fun runWebCheckout(
        pollBaseline: MutableState<Long>,
        productId: String,
        urlOpener: UrlOpener,
        polling: MutableState<Boolean>,
        failedError: MutableState<PurchaseError?>,
        purchasingId: MutableState<String?>
) {
    val snapshot = runCatching { AuthManager.fetchUsage(force = true) }.getOrNull()
    // The baseline is recorded before checkout opens; if the snapshot fails it falls back to zero,
    // so any positive balance then counts as landed.
    pollBaseline.setCreditsBaseline(snapshot?.credit_micros ?: 0L)
    runCatching { AuthManager.startWebCheckout(productId) }
            .onSuccess { url ->
                urlOpener.open(url)
                polling.setPolling(true)
            }
            .onFailure { failedError.setFailedError(webCheckoutError(it)) }
    // Cleared whether starting checkout succeeded or failed.
    purchasingId.setPurchasingId(null)
}
