package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.noko.ui.platform.rememberNokoHaptics

/** One step of a guided tour; [targetId] names the part of the screen it is about, if any. */
data class TourStep(
    val targetId: String?,
    val title: String,
    val body: String,
)

/**
 * A first-run tour: a scrim with one card per step, Next through the steps and Done on the last.
 * [onFinish] gets true when the tour was completed, false when skipped.
 */
@Composable
fun GuideTourOverlay(
    steps: List<TourStep>,
    nextLabel: String,
    doneLabel: String,
    skipLabel: String,
    onFinish: (completed: Boolean) -> Unit,
) {
    if (steps.isEmpty()) return
    var index by remember(steps) { mutableIntStateOf(0) }
    val step = steps[index.coerceIn(steps.indices)]
    val last = index >= steps.lastIndex
    val haptics = rememberNokoHaptics()
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            // Swallows taps so the screen below can't be used mid-tour.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 420.dp).padding(24.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(step.title, style = MaterialTheme.typography.titleLarge)
                Text(step.body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    if (!last) {
                        TextButton(onClick = { haptics.tap(); onFinish(false) }) { Text(skipLabel) }
                    } else {
                        Box(Modifier)
                    }
                    Button(onClick = {
                        haptics.tap()
                        if (last) onFinish(true) else index++
                    }) { Text(if (last) doneLabel else nextLabel) }
                }
            }
        }
    }
}
