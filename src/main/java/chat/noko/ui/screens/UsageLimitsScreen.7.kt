package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthUser
import chat.noko.core.auth.UsageSnapshot
import chat.noko.core.billing.PurchaseError
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.NokoErrorText

// Read/write helpers for the plan card's portal state.
private fun planCardPortalBusy(portalBusy: MutableState<Boolean>) = portalBusy.value

/**
 * The same name takes one argument to read and two to write.
 */
private fun planCardPortalBusy(portalBusy: MutableState<Boolean>, value: Boolean) { portalBusy.value = value }

private fun planCardPortalError(portalError: MutableState<Boolean>) = portalError.value

private fun planCardPortalError(portalError: MutableState<Boolean>, value: Boolean) { portalError.value = value }

// Read/write helpers for the upsell card's purchase state.
private fun haloUpsellPurchasing(purchasing: MutableState<Boolean>) = purchasing.value

private fun haloUpsellPurchasing(purchasing: MutableState<Boolean>, value: Boolean) { purchasing.value = value }

private fun haloUpsellPolling(polling: MutableState<Boolean>) = polling.value

private fun haloUpsellPolling(polling: MutableState<Boolean>, value: Boolean) { polling.value = value }

private fun haloUpsellFailedError(failedError: MutableState<PurchaseError?>) = failedError.value

private fun haloUpsellFailedError(failedError: MutableState<PurchaseError?>, value: PurchaseError?) { failedError.value = value }

/** Current position of the shimmer headline animation. */
private fun shimmerHeadlineT(t: State<Float>) = t.value

/** Current pop-in scale of the hero chip. */
private fun haloHeroPop(pop: State<Float>) = pop.value

/** Current animated value of the weekly usage meter. */
private fun usageCardWeeklyAnimated(weeklyAnimated: State<Float>) = weeklyAnimated.value

/** Scrollable body of the usage screen: suspension notice, plan, credits, usage and load error. */
@Composable
private fun UsageLimitsScreenContent(
    currentUser: AuthUser,
    snapshot: MutableState<UsageSnapshot?>,
    suspendedSub: MutableState<Boolean>,
    reduceMotion: State<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    padding: PaddingValues,
) {
    // Top padding sits outside the scroll so the viewport starts below the top bar. The 16dp and
    // bottom padding sit inside it, so the last card can scroll clear of the bottom bar and its
    // inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = padding.calculateTopPadding())
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .padding(bottom = padding.calculateBottomPadding() + LocalNokoBottomBarInset.current),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The suspension notice goes first, above the plan card.
        if (suspendedSub.value) {
            SuspendedSubscriptionCard()
        }
        PlanCard(currentUser, reduceMotion.value)
        // creditMicros is null until a snapshot loads. A purchase reloads the snapshot so the
        // balance reflects it.
        CreditsCard(
            creditMicros = snapshot.value?.credit_micros,
            loading = loading.value,
            onPurchased = { reloadUsageSnapshot(snapshot) },
        )
        UsageCard(snapshot.value, loading.value, reduceMotion.value)
        // The error shows only when no snapshot exists. After a failed reload, earlier data stays
        // on screen and the error stays hidden.
        if (error.value != null && snapshot.value == null) {
            NokoErrorText(
                error.value,
                Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}
