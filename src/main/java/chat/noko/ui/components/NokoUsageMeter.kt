/*
 * Renders a usage meter: a header row with an icon, a title and an animated percentage, then
 * either an indeterminate wavy indicator or a determinate bar, then optional detail and status
 * text. NokoUsageMeter animates the raw fraction and hands NokoUsageBar a lambda that reads it.
 * NokoUsageBar chooses the bar color and, based on the reduced-motion flag, either a moving,
 * tapering wave or a still, straight bar.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.WavyProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_percent
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.NokoMotionSpeed
import org.jetbrains.compose.resources.stringResource

/**
 * Progress is a fraction where 1f shows 100, and null means unknown. The rows are emitted without
 * a wrapping layout, so the caller's container stacks them. The modifier reaches only the
 * indicator, while the header row always fills the width. statusCritical follows critical unless
 * set on its own.
 */
@Composable
fun NokoUsageMeter(
    icon: ImageVector,
    title: String,
    progress: Float?,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    critical: Boolean = false,
    statusCritical: Boolean = critical,
    detail: String? = null,
    status: String? = null,
) {
    val motion = LocalNokoMotion.current
    // A null progress animates toward 0f so the state always has a target, but the percentage
    // label is hidden in that case.
    val animatedProgress by animateFloatAsState(
        targetValue = progress ?: 0f,
        animationSpec = motion.effects(NokoMotionSpeed.SLOW),
        label = "usageFill",
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.titleMedium)
        }
        if (progress != null) {
            // The label follows the animated value and truncates it, so 0.456 reads as 45, not 46.
            Text(
                stringResource(Res.string.common_percent, (animatedProgress * 100).toInt()),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    if (progress == null) {
        // Unknown progress gets the indeterminate form, which needs no value.
        LinearWavyProgressIndicator(modifier.fillMaxWidth())
    } else {
        // The bar gets a lambda rather than a number, so it reads animatedProgress itself when it
        // draws.
        NokoUsageBar(
            progress = { animatedProgress },
            reduceMotion = reduceMotion,
            critical = critical,
            modifier = modifier,
        )
    }
    detail?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    status?.let {
        // Only the status line switches to the error color. The detail line stays muted.
        Text(
            it,
            style = MaterialTheme.typography.bodyMedium,
            color = if (statusCritical) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Draws a determinate wavy bar. An explicit color overrides the color chosen by the critical flag.
 */
@Composable
fun NokoUsageBar(
    progress: () -> Float,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    critical: Boolean = false,
    color: Color? = null,
) {
    val barColor = color ?: if (critical) {
        MaterialTheme.colorScheme.error
    } else {
        WavyProgressIndicatorDefaults.indicatorColor
    }
    // Reduced motion draws a still, straight bar: zero amplitude and a wave that doesn't travel. A
    // zero wavelength would make the indicator loop without end.
    val wavelength = WavyProgressIndicatorDefaults.LinearDeterminateWavelength
    // The wave flattens over the last 40% of the bar; it stays flat when motion is reduced.
    val amplitude = remember(reduceMotion) {
        { fraction: Float -> if (reduceMotion) 0f else ((1f - fraction) / 0.4f).coerceIn(0f, 1f) }
    }
    // Amplitude traced: at fraction 0.8, (1 − 0.8) / 0.4 = 0.5, so the wave is half height. At 0.5
    // the result is 1.25, which is clamped to 1.
    LinearWavyProgressIndicator(
        progress = progress,
        modifier = modifier.fillMaxWidth(),
        color = barColor,
        amplitude = amplitude,
        wavelength = wavelength,
        waveSpeed = if (reduceMotion) 0.dp else wavelength,
    )
}
