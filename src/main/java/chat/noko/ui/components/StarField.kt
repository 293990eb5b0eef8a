/*
 * Draws two layers of randomly placed circles on a canvas and slides them vertically by an
 * animated cycle count, wrapping each star back inside; positions are fractions of the canvas
 * size, so the field rescales with its bounds.
 */
package chat.noko.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import chat.noko.ui.motion.rememberStarFieldRotation
import kotlin.math.sign
import kotlin.random.Random
import kotlin.ranges.ClosedFloatingPointRange

@Composable
fun StarField(
    modifier: Modifier = Modifier,
    reduceMotion: Boolean = false
) {
    val stars = remember {
        val rng = kotlin.random.Random(kotlin.random.Random.nextInt())
        // Both layers share one generator; the 22 larger stars move 1.0 canvas height per cycle
        // against 0.35 for the 56 small ones, giving a parallax.
        scatter(56, radius = 1f..2.2f, alpha = 0.10f..0.30f, drift = 0.35f, rng) +
            scatter(22, radius = 2.2f..3.6f, alpha = 0.25f..0.55f, drift = 1.0f, rng)
    }
    val starColor = MaterialTheme.colorScheme.primary
    val animateOn = !reduceMotion && LocalPaneVisible.current
    val drift = rememberStarFieldRotation(active = animateOn)
    Canvas(modifier = modifier) {
        val cycles = drift.value
        for (star in stars) {
            // Wrap the drifted position back into [0, 1)
            val fraction = (star.y - cycles * star.drift) % 1f
            // Kotlin's % keeps the dividend's sign: y 0.2, drift 0.35 and cycles 1 give -0.15,
            // which is shifted to 0.85.
            val wrappedY = if (fraction == 0f || fraction.sign == 1f) fraction else fraction + 1f
            drawCircle(
                color = if (star.tinted) starColor else Color.White,
                radius = star.radius,
                center = Offset(star.x * size.width, wrappedY * size.height),
                alpha = star.alpha
            )
        }
    }
}

/**
 * Each value is uniform: x and y in [0, 1), radius and alpha interpolated across their ranges, and
 * about 45% of stars tinted.
 */
private fun scatter(
    count: Int,
    radius: ClosedFloatingPointRange<Float>,
    alpha: ClosedFloatingPointRange<Float>,
    drift: Float,
    rng: Random
): List<Star> = List(count) {
    Star(
        x = rng.nextFloat(),
        y = rng.nextFloat(),
        radius = radius.start + rng.nextFloat() * (radius.endInclusive - radius.start),
        alpha = alpha.start + rng.nextFloat() * (alpha.endInclusive - alpha.start),
        drift = drift,
        tinted = rng.nextFloat() < 0.45f
    )
}
