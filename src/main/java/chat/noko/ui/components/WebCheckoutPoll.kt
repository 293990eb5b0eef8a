package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.LoadingIndicatorDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ce_checkout_waiting
import chat.noko.shared.resources.common_cancel
import chat.noko.ui.platform.rememberNokoHaptics
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * Poll a suspending `probe` that asks whether the user has paid, on a fixed 3-second
 * cadence for up to ~5 minutes. Returns true as soon as paid, false on timeout.
 */
suspend fun pollWebCheckout(probe: suspend () -> Boolean): Boolean {
    // 100 attempts at 3 seconds each gives the ~5 minute ceiling (100 × 3 s = 300 s); changing
    // either number changes the timeout.
    repeat(100) {
        // The delay comes before the first probe, so the earliest possible confirmation is 3
        // seconds in and the final probe runs at the 300-second mark.
        delay(3_000)
        if (probe()) return true
    }
    // Reached only after all 100 probes returned false; an exception from probe propagates instead
    // of counting as a miss.
    return false
}

/**
 * "Checking for payment…" affordance shown while a payment is awaiting confirmation.
 * [onCancel] is invoked (after a haptic tap) when the user presses Cancel. [tint] recolours
 * the affordance; null keeps the theme defaults.
 */
@Composable
fun WebCheckoutWaitingRow(
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color? = null,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the tint when provided, else the default indicator colour
        LoadingIndicator(
            modifier = Modifier.size(24.dp),
            color = tint ?: LoadingIndicatorDefaults.indicatorColor,
        )
        // With a tint the label is drawn at 78% alpha so it reads as secondary to the indicator;
        // weight(1f) lets it take the leftover width and keeps Cancel at the end.
        Text(
            stringResource(Res.string.ce_checkout_waiting),
            color = tint?.copy(alpha = 0.78f) ?: MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        val haptics = rememberNokoHaptics()
        // Cancel label uses the tint when provided, else the TextButton default colour.
        TextButton(onClick = remember(haptics, onCancel) { { haptics.tap(); onCancel() } }) {
            Text(stringResource(Res.string.common_cancel), color = tint ?: Color.Unspecified)
        }
    }
}
