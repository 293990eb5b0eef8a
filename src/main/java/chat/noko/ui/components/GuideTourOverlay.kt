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

/** One step of a first-run guide: a title and body, about the element tagged [targetId] if any. */
data class TourStep(
    val targetId: String?,
    val title: String,
    val body: String,
)

/**
 * Shows [steps] one at a time over a scrim. Next moves on; on the last step it becomes Done and
 * calls [onFinish] with true. Skip ends the tour early with false.
 */
@Composable
fun GuideTourOverlay(
    steps: List<TourStep>,
    nextLabel: String,
    doneLabel: String,
    skipLabel: String,
    onFinish: (Boolean) -> Unit,
) {
    if (steps.isEmpty()) return
    var index by remember(steps) { mutableIntStateOf(0) }
    val step = steps[index.coerceIn(steps.indices)]
    val last = index >= steps.lastIndex
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            // The scrim takes the taps so the screen under the tour can't be used meanwhile.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Surface(shape = MaterialTheme.shapes.extraLarge, modifier = Modifier.padding(24.dp).widthIn(max = 420.dp)) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(step.title, style = MaterialTheme.typography.titleLarge)
                Text(step.body, style = MaterialTheme.typography.bodyMedium)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    if (!last) TextButton(onClick = { onFinish(false) }) { Text(skipLabel) }
                    Button(onClick = { if (last) onFinish(true) else index++ }) { Text(if (last) doneLabel else nextLabel) }
                }
            }
        }
    }
}
