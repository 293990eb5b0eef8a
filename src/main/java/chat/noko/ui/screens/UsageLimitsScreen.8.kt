package chat.noko.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.core.billing.PurchaseOutcome
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.billing_purchase_in_progress
import chat.noko.shared.resources.billing_suspended_body
import chat.noko.ui.platform.UrlOpener
import chat.noko.ui.platform.rememberNokoHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Row shown for a suspended subscription: the suspension notice and a button that opens
 * the store's subscription manager.
 */
@Composable
private fun SuspendedSubscriptionCardContent(urlOpener: UrlOpener) {
    Row(
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(Res.string.billing_suspended_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.weight(1f),
        )
        val haptics = rememberNokoHaptics()
        // Keyed on haptics and urlOpener so the click lambda is rebuilt only when one of them
        // changes.
        val onManage = remember(haptics, urlOpener) {
            {
                haptics.tap()
                // Opens the store's subscription page for this product and package.
                urlOpener.open("https://play.google.com/store/account/subscriptions?sku=chat.noko.halo.monthly&package=chat.noko")
            }
        }
        TextButton(onClick = onManage) {
        }
    }
}

/**
 * A static comet mark: the head sits towards the lower-right corner and the tail
 * reaches back towards the upper-left, both sized from the canvas.
 */
@Composable
private fun CometGlyph(modifier: Modifier = Modifier, tint: Color) {
    Canvas(modifier = modifier) {
        // On a 100×100 canvas the head sits at (70, 70) with a tail offset of (-58, -58), a stroke
        // of 14 and a head radius of 17.
        drawComet(
            head = Offset(size.width * 0.7f, size.height * 0.7f),
            tailOffset = Offset(-size.width * 0.58f, -size.height * 0.58f),
            fade = 1f,
            color = tint,
            strokeWidth = size.minDimension * 0.14f,
            headRadius = size.minDimension * 0.17f,
        )
    }
}

@Composable
private fun CreditsCardButtonLabel(
    productId: String,
    label: String,
    priceText: String?,
    purchasingProductId: MutableState<String?>,
) {
    // The in-progress text wins over the price, so only the pack being bought shows it.
    val text = when {
        purchasingProductId.value == productId ->
            stringResource(Res.string.billing_purchase_in_progress)
        // For example "100 credits" with "€1.99" gives "100 credits · €1.99".
        priceText != null -> "$label · $priceText"
        else -> label
    }
    Text(text = text, textAlign = TextAlign.Center)
}

// Content of the filled tonal button used for a credit pack.
@Composable
private fun RowScope.CreditsCardFilledButtonContent(text: @Composable () -> Unit) = text()

// Content of the outlined button used for a credit pack.
@Composable
private fun RowScope.CreditsCardOutlinedButtonContent(text: @Composable () -> Unit) = text()

// Replaces the balance's semantics with a single spoken description.
private fun Modifier.CreditsCardBalanceDescription(balanceDesc: String): Modifier = clearAndSetSemantics {
    // Child semantics are dropped, so a screen reader speaks only balanceDesc.
    contentDescription = balanceDesc
}

/**
 * Starts a purchase of [productId]: through the platform store when it is supported,
 * otherwise through the web rail. Does nothing while a purchase or a poll is already
 * running.
 */
private fun CoroutineScope.creditsCardBuy(
    productId: String,
    purchasingProductId: MutableState<String?>,
    polling: MutableState<Boolean>,
    failedError: MutableState<PurchaseError?>,
    onPurchased: (String) -> Unit,
    pollBaseline: MutableState<Long?>,
    urlOpener: UrlOpener,
) {
    when {
        // Both branches need no purchase running and no poll active, so only one purchase runs at
        // a time. The store is tried first. When neither branch matches, the call does nothing.
        purchasingProductId.value == null && !polling.value && PurchaseManager.isSupported() -> {
            // Set before launching so a second tap arriving before the coroutine starts is
            // ignored.
            purchasingProductId.value = productId
            // Clears any earlier error so it is not shown during the new attempt.
            failedError.value = null
            launch {
                try {
                    when (val outcome = PurchaseManager.purchaseProduct(productId)) {
                        is PurchaseOutcome.Purchased -> onPurchased(outcome.receipt)
                        // A cancelled purchase leaves failedError null, so no error is shown.
                        PurchaseOutcome.Cancelled -> Unit
                        PurchaseOutcome.Catalog -> failedError.value = PurchaseError.CATALOG
                        is PurchaseOutcome.Failure -> failedError.value = PurchaseError.PLATFORM
                    }
                } finally {
                    // Runs on success, failure and cancellation, so the buttons always become
                    // usable again.
                    purchasingProductId.value = null
                }
            }
        }
        purchasingProductId.value == null && !polling.value && getWebRail() -> {
            purchasingProductId.value = productId
            failedError.value = null
            launch {
                try {
                    // Polling starts only if this returns without throwing.
                    startWebPurchase(productId, urlOpener)
                    // The web checkout reports no result here; the balance is polled instead.
                    polling.value = true
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope is not reported as a catalog error.
                    throw e
                } catch (_: Throwable) {
                    failedError.value = PurchaseError.CATALOG
                } finally {
                    purchasingProductId.value = null
                }
            }
        }
    }
}
