package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.billing_credits_balance
import chat.noko.shared.resources.billing_credits_body
import chat.noko.shared.resources.billing_credits_pack_large
import chat.noko.shared.resources.billing_credits_pack_small
import chat.noko.shared.resources.billing_credits_title
import chat.noko.ui.components.WebCheckoutWaitingRow
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoConnectedButtonShapes
import chat.noko.ui.platform.UrlOpener
import chat.noko.ui.platform.rememberNokoHaptics
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

/**
 * The state holders belong to the caller. This reads them for display and hands them to
 * creditsPurchase, which updates them.
 */
@Composable
private fun ColumnScope.CreditsCardContent(
    creditMicros: Long?,
    creditsLoading: Boolean,
    scope: CoroutineScope,
    onPurchased: (String) -> Unit,
    urlOpener: UrlOpener,
    prices: MutableState<Map<String, String>>,
    purchasingId: MutableState<String?>,
    polling: MutableState<Boolean>,
    failedError: MutableState<PurchaseError?>,
    pollBaseline: MutableState<Long?>,
) {
    // Title row: glyph + heading.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CometGlyph(Modifier.size(20.dp))
        Text(stringResource(Res.string.billing_credits_title), style = MaterialTheme.typography.titleMedium)
    }

    // Balance: a comet count (+ comet glyph) tinted primary when above zero,
    // a LoadingIndicator while loading, otherwise an em dash. The row's
    // semantics are replaced by one phrase: the balance string when a count
    // exists, otherwise the title alone.
    // Credit micros → whole comets.
    val balance = creditMicros?.div(10_000L)
    // Integer division truncates, so 25_000 micros shows as 2 comets. A null creditMicros leaves
    // balance null, and the description then falls back to the title.
    val balanceDesc = balance?.let { stringResource(Res.string.billing_credits_balance, it) }
        ?: stringResource(Res.string.billing_credits_title)
    Row(
        Modifier.height(40.dp).clearAndSetSemantics { contentDescription = balanceDesc },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A known balance takes priority over loading, so a refresh keeps showing the last count
        // instead of the indicator.
        when {
            balance != null -> {
                // Zero or a negative balance is tinted onSurfaceVariant, like the dash.
                val balanceColor = if (balance > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                Text(balance.toString(), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, color = balanceColor)
                CometGlyph(Modifier.size(22.dp), balanceColor)
            }
            creditsLoading -> LoadingIndicator(Modifier.size(28.dp))
            else -> Text("—", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    Text(stringResource(Res.string.billing_credits_body), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

    // Pack buttons: small outlined, large filled tonal. Both disable while a
    // purchase or a web checkout poll is in flight.
    run {
        val priceById = prices.value
        // The two comet packs, shown as connected buttons.
        val packs = listOf(
            "chat.noko.credits.small" to Res.string.billing_credits_pack_small,
            "chat.noko.credits.large" to Res.string.billing_credits_pack_large,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween), verticalAlignment = Alignment.Top) {
            packs.forEachIndexed { index, (productId, labelRes) ->
                val label = stringResource(labelRes)
                // The price is null until prices has an entry for this ID, and the label is passed
                // that null.
                val price = priceById[productId]
                // Remembered so the click handler stays stable across recompositions.
                val onPurchase = remember(productId, scope, onPurchased, urlOpener) {
                    {
                        creditsPurchase(
                            productId = productId,
                            scope = scope,
                            purchasingId = purchasingId,
                            polling = polling,
                            failedError = failedError,
                            onPurchased = onPurchased,
                            pollBaseline = pollBaseline,
                            urlOpener = urlOpener,
                        )
                    }
                }
                // A pack is buyable only if the store or the web rail is available and no purchase
                // or web checkout poll is pending. This keeps a second purchase from starting
                // while one is unresolved.
                val enabled = (PurchaseManager.isSupported() || getWebRail()) && purchasingId.value == null && !polling.value
                // Shared label content for both button styles.
                val text: @Composable () -> Unit = { CreditsPackLabel(productId, price, label, purchasingId) }
                // The shape comes from the button's index among packs.size, so adding or
                // reordering packs changes the shape of each button in the group.
                val shapes = nokoConnectedButtonShapes(nokoButtonPositionForIndex(index, packs.size))
                val haptics = rememberNokoHaptics()
                // The haptic tap fires before the purchase starts. The key on onPurchase picks up
                // a new handler when its inputs change.
                val onPurchaseTap = remember(haptics, onPurchase) { { haptics.tap(); onPurchase() } }
                // Only the large pack ID gets the filled tonal style. Any other ID falls through
                // to outlined.
                if (productId == "chat.noko.credits.large") {
                    FilledTonalButton(
                        onClick = onPurchaseTap,
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        shapes = shapes,
                        content = { creditsLargePackContent(text) },
                    )
                } else {
                    OutlinedButton(
                        onClick = onPurchaseTap,
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                        shapes = shapes,
                        content = { creditsSmallPackContent(text) },
                    )
                }
            }
        }
        // While a web checkout is being polled, show the waiting row;
        // cancelling stops the polling.
        if (polling.value) {
            // Clearing polling hides this row and, through enabled, makes the pack buttons
            // available again.
            val onCancel = remember { { polling.value = false } }
            WebCheckoutWaitingRow(onCancel)
        }
    }

    // The failure text is shown whenever an error is set, whether or not a purchase or poll is
    // still pending.
    failedError.value?.let {
        PurchaseFailureText(it, MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.error)
    }
}
