package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.util.rememberQuotaResetCountdown

@Composable
private fun UsageCard(snap: chat.noko.core.auth.UsageSnapshot, loading: Boolean, reduceMotion: Boolean) {
    NokoSectionCard(spacing = 8.dp) {
        if (loading) {
            androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.height(8.dp))
            // Skeleton bars
            repeat(3) {
                // Widths are 0.9, 0.95 and 1.0 for the three lines, never above full width.
                SkeletonLine(width = 0.9f + (it * 0.05f), height = 18.dp)
                Spacer(Modifier.height(12.dp))
            }
        } else {
            // Staggered usage rows, one per bar
            snap.bars.forEachIndexed { index, bar ->
                UsageBarRow(bar, animate = !reduceMotion, delayMs = index * 90)
                // Spacing goes only between bars, with none after the last.
                if (index < snap.bars.lastIndex) Spacer(Modifier.height(14.dp))
            }
            // No reset countdown is shown when there are no bars.
            if (snap.bars.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                UsageResetRow()
            }
        }
    }
}

@Composable
private fun UsageResetRow() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.Outlined.Schedule,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(16.dp)
        )
        Text(
            rememberQuotaResetCountdown(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Runs [draw] with the local progress (0..1) when [p] falls inside the
 * [start, start + window) slice; does nothing otherwise.
 */
private inline fun cometWindow(
    p: Float,
    start: Float,
    window: Float = 0.10f,
    draw: (local: Float) -> Unit
) {
    // The slice is half-open, so at p == start + window the next slice draws instead of both. A
    // zero window never draws, so there is no division by zero. Local progress stays in [0, 1).
    if (p >= start && p < start + window) {
        draw((p - start) / window)
    }
}

/**
 * One comet: a streak fading from transparent at the tail to [color] at
 * [head], with a head dot. [tailOffset] is the direction the tail trails
 * behind the head; [fade] scales the alpha of both.
 */
private fun DrawScope.drawComet(
    head: Offset,
    tailOffset: Offset,
    fade: Float,
    color: Color = Color.White,
    strokeWidth: Float = 1.8.dp.toPx(),
    headRadius: Float = 1.8.dp.toPx()
) {
    val tail = head + tailOffset
    // The gradient runs from tail to head so the tail end is transparent. The line is dimmed to
    // 0.9 of fade so the head dot reads brighter.
    drawLine(
        brush = Brush.linearGradient(
            colors = listOf(Color.Transparent, color),
            start = tail,
            end = head
        ),
        start = tail,
        end = head,
        strokeWidth = strokeWidth,
        cap = StrokeCap.Round,
        alpha = fade * 0.9f
    )
    drawCircle(color, radius = headRadius, center = head, alpha = fade)
}

/** Micros → "$1.7937": whole dollars plus the first 4 fractional digits. */
private fun formatMicros(micros: Long): String {
    val dollars = micros / 1_000_000
    // Truncates rather than rounds. For example, 1_793_700 micros gives frac "793700", kept as
    // "7937", so "$1.7937"; 5_000 micros pads to "005000" and shows "$0.0050".
    val frac = (micros % 1_000_000).toString().padStart(6, '0').take(4)
    return "$$dollars.$frac"
}
