package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.webCheckoutError
import chat.noko.ui.platform.UrlOpener

/** Starts the Halo web checkout; on success opens the checkout URL and starts polling. A failure
 *  projects to [webCheckoutError]. Purchasing snaps off in both cases. */
suspend fun runHaloWebCheckout(
    urlOpener: UrlOpener,
    polling: MutableState<Boolean>,
    failedError: MutableState<PurchaseError?>,
    purchasing: MutableState<Boolean>,
) = runCatching { AuthManager.startWebCheckout("halo") }
    .onSuccess { url ->
        urlOpener.open(url)
        // Polling starts only once the URL has been handed to the opener; if open throws,
        // runCatching does not cover it and polling stays off.
        polling.value = true
    }
    .onFailure {
        // The thrown exception is mapped to a PurchaseError through webCheckoutError before it
        // reaches the shared error state.
        failedError.value = webCheckoutError(it)
    }
    .also { purchasing.value = false }
