package chat.noko.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_mark
import chat.noko.ui.components.SparkleFloatLayer
import chat.noko.ui.components.rememberMascotFloat
import org.jetbrains.compose.resources.painterResource
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Animated halo hero: a sparkle layer, a canvas glow and the mark image inside stacked boxes.
@Composable
private fun HaloHero(reduceMotion: Boolean) {
    val floats = rememberMascotFloat(reduceMotion, "halo")
    val pop by floats.pop
    val bob = floats.bob
    val phase = floats.phase

    Box(
        modifier = Modifier.fillMaxWidth().height(150.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Each provider is keyed on its state object, so a new state yields a new lambda. A null
        // state falls back to a fixed value: bob 0, phase 0.15.
        val bobProvider = remember(bob) { { bob?.value ?: 0f } }
        val phaseProvider = remember(phase) { { phase?.value ?: 0.15f } }
        SparkleFloatLayer(
            tint = HaloGlow,
            bob = bobProvider,
            phase = phaseProvider,
            speedScale = 0.75f,
        )
        // The glow is skipped entirely when phase is null.
        if (phase != null) {
            Canvas(modifier = Modifier.matchParentSize()) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                // The radius breathes between 0.61 and 0.71 of half the width, one cycle per unit
                // of phase. For a 300 px wide box, r runs from about 91.5 to 106.5 px.
                val r = size.width / 2f * (0.66f + 0.05f * sin(phase.value * 2 * PI).toFloat())
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(HaloGlow.copy(alpha = 0.42f), HaloGlow.copy(alpha = 0.18f), HaloGlow.copy(alpha = 0f)),
                        center = Offset(cx, cy),
                        radius = r,
                    ),
                    radius = r,
                    center = Offset(cx, cy),
                )
                // A faint outer bloom reaches 1.6× the glow radius.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFB692FF).copy(alpha = 0.06f), Color(0xFFB692FF).copy(alpha = 0.02f), Color.Transparent),
                        center = Offset(cx, cy),
                        radius = r * 1.6f,
                    ),
                    radius = r * 1.6f,
                    center = Offset(cx, cy),
                )
            }
        }
        Box(
            modifier = Modifier.size(140.dp).graphicsLayer {
                // At pop = 1 the mark and rays grow by 4%.
                scaleX = 1f + 0.04f * pop
                scaleY = 1f + 0.04f * pop
                translationY = (bob?.value ?: 0f) * 1.2f
            },
            contentAlignment = Alignment.Center,
        ) {
            // Drawn before the Image and inside the scaled box, so the rays sit behind the mark
            // and pop and bob with it.
            Canvas(modifier = Modifier.matchParentSize()) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                val sway = 0.6f * sin((phase?.value ?: 0f) * 2 * PI).toFloat()
                // The sway is at most ±0.6, so the ray set tilts by at most ±0.9 degrees.
                val rotate = Math.toRadians((sway * 1.5f).toDouble()).toFloat()
                val corr0 = Math.toRadians((-sway * 1.5f).toDouble()).toFloat()
                val rayCount = 8
                for (i in 0 until rayCount) {
                    val a = (i.toFloat() / rayCount) * (2 * PI).toFloat()
                    // Rays 0 and 4 point along the horizontal axis. They are wider and reach the
                    // box edge at 0.5 of the width.
                    val isMajor = i % 4 == 0
                    val halfW = size.width * if (isMajor) 0.012f else 0.009f
                    val outer = size.width * if (isMajor) 0.5f else 0.44f
                    // Ray colours alternate between even and odd indices.
                    val col = if (i % 2 == 0) Color(0xFFE5D2FF) else Color(0xFFB692FF)
                    val rotA = a + rotate
                    val p1 = Offset(cx + cos(rotA + corr0) * halfW, cy + sin(rotA + corr0) * halfW)
                    val p2 = Offset(cx + cos(rotA - corr0) * halfW, cy + sin(rotA - corr0) * halfW)
                    val p3 = Offset(cx + cos(rotA) * outer, cy + sin(rotA) * outer)
                    val path = Path().apply {
                        moveTo(p1.x, p1.y); lineTo(p2.x, p2.y); lineTo(p3.x, p3.y); close()
                    }
                    drawPath(path, color = col.copy(alpha = if (isMajor) 0.9f else 0.75f))
                }
            }
            Image(
                painter = painterResource(Res.drawable.noko_mark),
                contentDescription = null,
                modifier = Modifier.size(140.dp),
            )
        }
    }
}

private val HaloGlow = Color(0xFFEDE7FF)
