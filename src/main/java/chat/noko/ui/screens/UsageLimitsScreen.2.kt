package chat.noko.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.noko.core.billing.PurchaseError
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.billing_purchase_declined
import chat.noko.shared.resources.billing_purchase_failed
import chat.noko.shared.resources.billing_purchase_ineligible
import chat.noko.shared.resources.billing_purchase_pending
import chat.noko.shared.resources.billing_purchase_unavailable
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.theme.nokoCardShape
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Any error not matched above falls back to the generic failure message, so the when stays
 * exhaustive without listing every error case.
 */
private fun purchaseFailureRes(error: PurchaseError): StringResource = when (error) {
    PurchaseError.PAYMENT_DECLINED -> Res.string.billing_purchase_declined
    PurchaseError.INELIGIBLE -> Res.string.billing_purchase_ineligible
    PurchaseError.PENDING -> Res.string.billing_purchase_pending
    PurchaseError.UNAVAILABLE -> Res.string.billing_purchase_unavailable
    else -> Res.string.billing_purchase_failed
}

@Composable
private fun PurchaseFailureText(error: PurchaseError, softColor: Color, errorColor: Color) {
    Text(
        text = stringResource(purchaseFailureRes(error)),
        // A pending purchase is not a real failure, so it gets the softer colour.
        color = if (error == PurchaseError.PENDING) softColor else errorColor,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun SuspendedSubscriptionCard() {
    val urlOpener = rememberUrlOpener()
    // The error container colour spans the full width, so the suspended state stands out from
    // ordinary cards.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = nokoCardShape,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        SuspendedSubscriptionCardContent(urlOpener)
    }
}

@Composable
private fun CometGlyph(
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary,
) {
    // The caller's modifier comes first and the 18 dp size is added after it, so any padding or
    // placement the caller passes still applies.
    Canvas(modifier = modifier.size(18.dp)) {
        drawCometGlyph(tint, this)
    }
}
