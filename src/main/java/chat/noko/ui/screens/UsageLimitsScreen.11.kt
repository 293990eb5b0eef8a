package chat.noko.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.billing.PurchaseError
import chat.noko.core.billing.PurchaseManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.billing_plan_title
import chat.noko.shared.resources.billing_upsell_body
import chat.noko.shared.resources.billing_upsell_headline
import chat.noko.ui.components.StarField
import chat.noko.ui.components.WebCheckoutWaitingRow
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.theme.nokoBrandPurple
import org.jetbrains.compose.resources.stringResource

// This part of the screen file holds the upsell card's content: the starry
// backdrop, the plan title and chip, the headline, the purchase button and the
// polling and error states. Members used here but declared in other parts:
//   private val webRail: Boolean
//   private fun HaloHero(reduceMotion: Boolean)
//   private fun startPurchase(haloHaptics, scope, setPurchasing, setPolling, setFailedError, urlOpener)
//   private fun PlanChipLabel(planLabel: String)
//   private fun RowScope.PurchaseButtonLabel(purchasing: Boolean)
//   private fun PurchaseFailureText(error: PurchaseError, color: Color, errorColor: Color)
//   private fun ShimmerHeadline(text: String, reduceMotion: Boolean, modifier: Modifier)
//   private fun StarTrails(reduceMotion: Boolean, modifier: Modifier)
private val HeroTop = nokoBrandPurple
/**
 * Bottom stop of the vertical gradient that starts at HeroTop.
 */
private val HeroBottom = Color(0xFF4630B8)

/**
 * Content of the upsell card: a vertical gradient backdrop with a star field
 * and star trails, the plan title and chip, the halo hero, a shimmer headline,
 * the purchase button, and the web-checkout waiting and failure states.
 */
@Composable
private fun HaloUpsellCardContent(reduceMotion: Boolean, planLabel: String) {
    val scope = rememberCoroutineScope()
    val urlOpener = rememberUrlOpener()
    // Drives the button label and, through enabled, blocks a second purchase.
    var purchasing by remember { mutableStateOf(false) }
    // True while waiting for the web checkout to complete.
    var polling by remember { mutableStateOf(false) }
    var failedError by remember { mutableStateOf<PurchaseError?>(null) }

    // Restarts each time polling changes and returns at once while polling is false.
    LaunchedEffect(polling) {
        if (!polling) return@LaunchedEffect
    }

    val haloHaptics = rememberNokoHaptics()
    // The button stays disabled while a purchase or web checkout is in flight, so repeated taps
    // cannot start a second purchase. It also needs either in-app purchase support or the web
    // rail.
    val enabled = (PurchaseManager.isSupported() || webRail) && !purchasing && !polling

    Box(
        Modifier.background(
            Brush.verticalGradient(colors = listOf(HeroTop, HeroBottom)),
        ),
    ) {
        // matchParentSize sizes the backdrop layers to the Box without affecting its measurement,
        // so the Column alone sets the card's height. Declared first, they draw behind the
        // content.
        StarField(modifier = Modifier.matchParentSize(), reduceMotion = reduceMotion)
        StarTrails(reduceMotion = reduceMotion, modifier = Modifier.matchParentSize())

        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Plan name and a non-interactive plan chip.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(Res.string.billing_plan_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
                // The chip is disabled so it cannot be tapped, so its look comes from the disabled
                // colour slots, not the enabled ones.
                AssistChip(
                    onClick = {},
                    enabled = false,
                    label = { PlanChipLabel(planLabel) },
                    colors = AssistChipDefaults.assistChipColors(
                        disabledContainerColor = Color.White.copy(alpha = 0.14f),
                        disabledLabelColor = Color.White,
                    ),
                    border = null,
                )
            }

            HaloHero(reduceMotion = reduceMotion)

            ShimmerHeadline(
                text = stringResource(Res.string.billing_upsell_headline),
                reduceMotion = reduceMotion,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                stringResource(Res.string.billing_upsell_body),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )

            Button(
                onClick = remember(haloHaptics, scope, urlOpener) {
                    {
                        startPurchase(
                            haloHaptics,
                            scope,
                            { purchasing = it },
                            { polling = it },
                            { failedError = it },
                            urlOpener,
                        )
                    }
                },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = nokoBrandPurple,
                    disabledContainerColor = Color.White.copy(alpha = 0.24f),
                    disabledContentColor = Color.White.copy(alpha = 0.65f),
                ),
            ) {
                PurchaseButtonLabel(purchasing = purchasing)
            }

            if (polling) {
                // Dismissing the waiting row clears polling, which re-enables the button unless a
                // purchase is still running.
                WebCheckoutWaitingRow({ polling = false }, color = Color.White)
            }
            // Shown while failedError is non-null. Within this card, only the setter passed to
            // startPurchase changes it.
            failedError?.let { error ->
                PurchaseFailureText(
                    error = error,
                    color = Color.White.copy(alpha = 0.78f),
                    errorColor = HeroError,
                )
            }
        }
    }
}

/**
 * Tint passed as errorColor for the failure text on the purple gradient.
 */
private val HeroError = Color(0xFFFFB4AB)
