package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import chat.noko.core.auth.AuthUser
import chat.noko.core.billing.PurchaseManager
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.pollWebCheckout
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.util.accountPlanLabel
import chat.noko.ui.util.isPremiumTier

@Composable
private fun CreditsCard(creditMicros: Long?, loading: Boolean, onPurchased: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    val urlOpener = rememberUrlOpener()
    val pricesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val purchasingIdState = remember { mutableStateOf<String?>(null) }
    val failedErrorState = remember { mutableStateOf<String?>(null) }
    val pollingState = remember { mutableStateOf(false) }
    val pollBaselineState = remember { mutableStateOf(0L) }
    // Runs once while the card stays composed; where purchases are unsupported the price map stays
    // empty.
    LaunchedEffect(Unit) {
        if (PurchaseManager.isSupported()) {
            CreditsCardLambda2(pricesState, PurchaseManager.creditPackPrices())
        }
    }
    // Reading the flag through a delegate keys the effect below on it, so each change restarts
    // that effect and cancels any poll still running.
    val polling by pollingState
    // While a web checkout is pending, poll until it lands, then stop polling and report
    // the purchase if it went through.
    LaunchedEffect(polling) {
        if (!CreditsCardLambda10(pollingState)) return@LaunchedEffect
        val landed = pollWebCheckout(landedCheck(this, pollBaselineState))
        CreditsCardLambda11(pollingState, false)
        if (landed) onPurchased()
    }
    NokoSectionCard { CreditsCardLambda17(creditMicros, loading, scope, onPurchased, urlOpener, pricesState, purchasingIdState, pollingState, failedErrorState, pollBaselineState, this) }
}

@Composable
private fun PlanCard(user: AuthUser?, reduceMotion: Boolean) {
    val premium = isPremiumTier(user?.tier)
    val planLabel = accountPlanLabel(user?.tier)
    // Non-premium users get only the upsell card; the plan section card is never drawn for them.
    if (!premium) {
        HaloUpsellCard(planLabel, reduceMotion)
        return
    }
    NokoSectionCard { PlanCardLambda1(planLabel, this) }
}
