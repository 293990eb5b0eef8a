package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.core.auth.AuthManager
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.core.billing.PurchaseOutcome
import chat.noko.core.billing.webCheckoutError
import chat.noko.ui.platform.UrlOpener

/**
 * Start a CE purchase. On the store rail the purchase runs inside the app via
 * [PurchaseManager]; otherwise the checkout URL is opened in the browser and
 * polling starts.
 *
 * `unavailableMsg` is shown when the purchase is unavailable or unsupported,
 * `checkoutErrorMsg` for other checkout failures.
 */
suspend fun startCeCheckout(
    storeRail: Boolean,
    unavailableMsg: String,
    checkoutErrorMsg: String,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    urlOpener: UrlOpener,
    polling: MutableState<Boolean>,
) {
    // The notice is cleared after busy is set, so an old message is not shown during the new
    // attempt.
    ceBusy(busy, true)
    ceNotice(notice, null)
    if (storeRail) {
        // Store rail: buy inside the app.
        when (val outcome = PurchaseManager.purchaseCe()) {
            is PurchaseOutcome.Success -> Unit
            is PurchaseOutcome.Failed -> when (outcome.error) {
                // Cancel shows nothing.
                PurchaseError.CANCELLED -> Unit
                // Unavailable and unsupported share one message; every failure except cancel shows
                // a notice.
                PurchaseError.UNAVAILABLE -> ceNotice(notice, unavailableMsg)
                else -> ceNotice(notice, checkoutErrorMsg)
            }
            PurchaseOutcome.Unsupported -> ceNotice(notice, unavailableMsg)
        }
        // The store rail resets busy and returns here, because polling only applies to the web
        // checkout.
        ceBusy(busy, false)
        return
    }
    // Web-checkout rail: open the hosted page, then poll.
    runCatching { AuthManager.startCeCheckout() }
        .onSuccess { url ->
            urlOpener.open(url)
            // Polling starts only after the URL opens, so a failed checkout request never starts
            // polling.
            ceStartPolling(polling)
        }
        .onFailure {
            // The error's mapping decides the message: only UNAVAILABLE gets the unavailable text.
            ceNotice(notice, if (webCheckoutError(it) == PurchaseError.UNAVAILABLE) unavailableMsg else checkoutErrorMsg)
        }
    ceBusy(busy, false)
}
