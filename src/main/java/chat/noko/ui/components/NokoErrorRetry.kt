/*
 * Shows a centered error panel with an icon, the message and a full-width retry button. A tap
 * plays a haptic tap, records the click time in the shared RetryShakeHint.clickedAtMs and then
 * calls onRetry. When an instance of this panel first enters composition within the shake window
 * after such a click, it plays the shake controller's reject animation once and clears the stamp.
 * An optional timer can call onRetry by itself once.
 */
package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import chat.noko.ui.motion.rememberShakeController
import chat.noko.ui.platform.rememberNokoHaptics

import kotlin.time.Clock
import kotlinx.coroutines.delay

/**
 * Example: a retry clicked at 10_000 ms whose error returns at 12_500 ms gives 2_500 < 30_000, so
 * it shakes; one returning at 45_000 ms gives 35_000, so it does not.
 */
private const val RETRY_SHAKE_WINDOW_MS = 30_000L

@Composable
fun NokoErrorRetry(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    autoRetryAfterMs: Long? = null,
) {
    val shake = rememberShakeController()

    // Shake once if this error appears shortly after the user pressed retry
    LaunchedEffect(Unit) {
        val now = Clock.System.now().toEpochMilliseconds()
        if (now - RetryShakeHint.clickedAtMs < RETRY_SHAKE_WINDOW_MS) {
            // Resetting to 0 makes the difference from now far larger than the window, so later
            // errors do not shake until the button is pressed again.
            RetryShakeHint.clickedAtMs = 0L
            shake.reject()
        }
    }

    if (autoRetryAfterMs != null) {
        // Keyed on Unit, the timer starts once per entry into composition and keeps the first
        // delay and onRetry it saw. This path never stamps the click time, so a failed automatic
        // retry does not shake.
        LaunchedEffect(Unit) {
            delay(autoRetryAfterMs)
            onRetry()
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .padding(24.dp)
                .then(shake.offsetModifier),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(MaterialShapes.SoftBurst.toShape())
                    .background(MaterialTheme.colorScheme.errorContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            val haptics = rememberNokoHaptics()
            // Keyed on haptics and onRetry, so the handler is rebuilt whenever the callback
            // changes.
            val handleRetryClick = remember(haptics, onRetry) {
                {
                    haptics.tap()
                    // The stamp is written before onRetry runs, so an error shown during that call
                    // already sees the fresh time.
                    RetryShakeHint.clickedAtMs = Clock.System.now().toEpochMilliseconds()
                    onRetry()
                }
            }
            androidx.compose.material3.Button(
                onClick = handleRetryClick,
                shapes = androidx.compose.material3.ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) {
                Text(NokoStrings.retry)
            }
        }
    }
}
