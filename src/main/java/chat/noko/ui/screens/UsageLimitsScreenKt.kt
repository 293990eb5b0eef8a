package chat.noko.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import chat.noko.core.billing.PurchaseManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.billing_current_plan
import chat.noko.shared.resources.billing_purchase_in_progress
import chat.noko.shared.resources.billing_upsell_cta
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.UrlOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun HaloUpsellPlanLabel(planLabel: String) {
    Text(stringResource(Res.string.billing_current_plan, planLabel))
}

// Ignored while a purchase or poll is running; otherwise buys through the store
// when supported, or falls back to the web rail.
private fun haloUpsellClick(
    haptics: NokoHaptics,
    scope: CoroutineScope,
    purchasing: MutableState<Boolean>,
    polling: MutableState<Boolean>,
    failedError: MutableState<PurchaseError?>,
    urlOpener: UrlOpener,
) {
    if (isPurchasing(purchasing) || isPolling(polling)) return
    haptics.tap()
    // Each new attempt first clears any earlier failure.
    setFailedError(failedError, null)
    // With no store support and no web rail, the tap only gives haptic feedback and clears the
    // error.
    when {
        PurchaseManager.isSupported() -> {
            // Set before launching so that a second tap arriving before the coroutine starts is
            // rejected by the guard above.
            setPurchasing(purchasing, true)
            scope.launch { haloUpsellPurchase(purchasing, failedError) }
        }
        getWebRail() -> {
            // The web rail also sets purchasing, so the button shows the in-progress label on this
            // path too.
            setPurchasing(purchasing, true)
            scope.launch { haloUpsellWebRail(urlOpener, polling, failedError, purchasing) }
        }
    }
}

@Composable
private fun RowScope.HaloUpsellButtonLabel(purchasing: MutableState<Boolean>) {
    Text(
        stringResource(
            if (isPurchasing(purchasing)) {
                Res.string.billing_purchase_in_progress
            } else {
                Res.string.billing_upsell_cta
            },
        )
    )
}
