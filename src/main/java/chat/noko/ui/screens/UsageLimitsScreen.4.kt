package chat.noko.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.ui.motion.rememberHeadlineShimmer
import chat.noko.ui.motion.rememberStarTrailsRotation
import kotlin.random.Random

/** Base stop of the headline gradient, on both sides of the white band. */
private val HeadlineBase = Color(0xFFD8CCFF)

/**
 * Halo upsell card: a full-width, transparent surface with 12dp rounded corners. Its content
 * shows [planLabel] and follows [reduceMotion].
 */
@Composable
private fun HaloUpsellCard(planLabel: String, reduceMotion: Boolean) {
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = Color.Transparent,
    ) {
        // Arguments go in the order (reduceMotion, planLabel), which is the reverse of this
        // function's parameters.
        HaloUpsellCardContent(reduceMotion, planLabel)
    }
}

/**
 * Canvas of 48 shooting stars. The stars are generated once with a randomly seeded [Random] and
 * drawn with the angle from [rememberStarTrailsRotation], which only animates when [reduceMotion]
 * is off. The star set is remembered without keys, so it stays stable for the composable's lifetime.
 */
@Composable
private fun StarTrails(reduceMotion: Boolean, modifier: Modifier = Modifier) {
    // 48 stars generated once from a random seed; remembered without keys so the field never jumps.
    val stars = remember {
        val rng = Random(Random.nextInt())
        List(48) {
            // Each star gets speed 0.9 to 1.9, a trail length of 8 to 16, and opacity 0.4 to 1.0.
            TrailStar(
                angle = rng.nextFloat() * 360f,
                speed = 0.9f + rng.nextFloat() * 1.0f,
                length = 8f + rng.nextFloat() * 8f,
                opacity = 0.4f + rng.nextFloat() * 0.6f,
            )
        }
    }
    val t = rememberStarTrailsRotation(enabled = !reduceMotion)
    Canvas(modifier = modifier) { drawStarTrails(t, stars, this) }
}

/**
 * The headline with a white band sweeping across a [HeadlineBase] gradient. The gradient is
 * shifted along its axis, not rotated. Under Reduce Motion the text is drawn in plain white
 * without the gradient.
 *
 * The gradient is applied as the text style's brush.
 */
@Composable
private fun ShimmerHeadline(text: String, reduceMotion: Boolean, modifier: Modifier = Modifier) {
    val style = MaterialTheme.typography.titleMedium
    if (reduceMotion) {
        // Static white text, no shimmer.
        Text(
            text = text, modifier = modifier, color = Color.White, textAlign = TextAlign.Center,
            style = style
        )
        // Returning here keeps rememberHeadlineShimmer from being called, so no shimmer animation
        // runs under Reduce Motion.
        return
    }
    val t by rememberHeadlineShimmer()
    // Slide the band from one band-width before the start across three band-widths.
    val bandW = 480f
    // The band moves three widths per unit of t, starting one width back: t = 0.5 gives x = 240,
    // so the band spans 240 to 720.
    val x = t * bandW * 3f - bandW
    // The end point is fixed at (bandW, bandW / 3) from the start, so the sweep keeps the same
    // diagonal slope and only shifts.
    val gradient = Brush.linearGradient(
        colors = listOf(HeadlineBase, Color.White, HeadlineBase),
        start = Offset(x, 0f), end = Offset(x + bandW, bandW / 3f),
    )
    Text(
        text = text, modifier = modifier,
        textAlign = TextAlign.Center, style = style.copy(brush = gradient)
    )
}

private data class TrailStar(val angle: Float, val speed: Float, val length: Float, val opacity: Float)
