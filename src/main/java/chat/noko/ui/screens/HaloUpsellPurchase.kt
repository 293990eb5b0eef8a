package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.core.billing.PurchaseOutcome

/** Runs the in-app Halo purchase, projecting any non-cancelled failure onto the shared
 *  [failedError]; a user cancel clears the error. [purchasing] snaps false for every outcome. */
suspend fun runHaloPurchase(
    purchasing: MutableState<Boolean>,
    failedError: MutableState<PurchaseError?>,
) {
    // Any outcome other than Failed, success included, yields a null error, so the error state is
    // cleared rather than left over from an earlier attempt.
    val error = (PurchaseManager.purchaseHalo() as? PurchaseOutcome.Failed)?.error
    purchasing.value = false
    failedError.value = error?.takeIf { it != PurchaseError.CANCELLED }
}
