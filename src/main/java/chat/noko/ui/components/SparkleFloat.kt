/*
 * Supplies the animation values for a floating mascot and paints its sparkle layer.
 * rememberMascotFloat yields a pop-in state plus bob and phase animations; bob and phase are null
 * under reduced motion or when the pane is hidden. SparkleFloatLayer takes bob and phase as
 * lambdas and reads them only inside its Canvas draw block. It draws a brand-colored hover glow
 * and white twinkling crosses around the canvas center.
 */
package chat.noko.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.mascotPopSpec
import chat.noko.ui.motion.rememberSparkleBob
import chat.noko.ui.motion.rememberSparklePhase
import kotlin.math.PI
import kotlin.math.sin

/**
 * dx and dy are dp offsets from the canvas center and r is a dp radius. Stagger is added to the
 * shared phase so that each sparkle twinkles at a different time.
 */
val HeroSparkles = listOf(
    SparkleSpec(-72f, -40f, 0.00f, 5f),
    SparkleSpec(64f, -58f, 0.22f, 4f),
    SparkleSpec(84f, 10f, 0.41f, 6f),
    SparkleSpec(-58f, 42f, 0.60f, 4f),
    SparkleSpec(10f, -84f, 0.79f, 5f),
)

@Composable
fun rememberMascotFloat(
    reduceMotion: Boolean,
    label: String = "mascot",
): MascotFloat {
    // Pops in once when first composed; with reduced motion it starts fully shown.
    var appeared by remember { mutableStateOf(reduceMotion) }
    // This runs once after first composition and flips the target to 1 so the pop animates from 0.
    // With reduced motion the first target is already 1, so nothing animates.
    LaunchedEffect(Unit) { appeared = true }
    val popIn =
        animateFloatAsState(
            if (appeared) 1f else 0f,
            mascotPopSpec(LocalNokoMotion.current, reduceMotion),
            label = "${label}Pop",
        )
    // Continuous motion only runs while the pane that paints the layer is
    // showing.
    val paneVisible = LocalPaneVisible.current
    return MascotFloat(
        pop = popIn,
        bob = if (reduceMotion || !paneVisible) null else rememberSparkleBob(label),
        phase = if (reduceMotion || !paneVisible) null else rememberSparklePhase(label),
    )
}

@Composable
fun SparkleFloatLayer(
    brand: Color,
    bob: () -> Float,
    phase: () -> Float,
    modifier: Modifier = Modifier,
    sparkles: List<SparkleSpec> = HeroSparkles,
    scale: Float = 1f,
    hoverLight: Boolean = true,
) {
    Canvas(modifier.fillMaxSize()) {
        val ctr = center
        if (hoverLight) {
            // This maps bob to lift via (bob+1)/2. For example, bob 0 gives lift 0.5, a 57dp by
            // 9dp oval and alpha 0.17.
            val lift = (bob() + 1f) / 2f
            val w = (44f + 26f * lift).dp.toPx() * scale
            val h = (7f + 4f * lift).dp.toPx() * scale
            // The oval is horizontally centered and sits 76dp times scale below the canvas center.
            drawOval(
                brand,
                topLeft = Offset(ctr.x - w / 2f, ctr.y + 76.dp.toPx() * scale - h / 2f),
                size = Size(w, h),
                alpha = 0.10f + 0.14f * lift,
            )
        }
        val p = phase()
        sparkles.forEach { sp ->
            val tw = (sin((p + sp.stagger) * 2f * PI.toFloat()) + 1f) / 2f
            if (tw < 0.08f) return@forEach
            // The radius grows from 60% of r at tw 0 to the full r at tw 1. For example, r 5 at tw
            // 0.5 gives 4dp.
            val r = sp.r.dp.toPx() * scale * (0.6f + 0.4f * tw)
            val at = Offset(ctr.x + sp.dx.dp.toPx() * scale, ctr.y + sp.dy.dp.toPx() * scale)
            // The stroke is not multiplied by scale, so the lines stay 1.6dp wide at every scale.
            val stroke = 1.6.dp.toPx()
            drawLine(
                Color.White,
                at - Offset(0f, r),
                at + Offset(0f, r),
                stroke,
                StrokeCap.Round,
                alpha = tw * 0.9f
            )
            drawLine(
                Color.White,
                at - Offset(r, 0f),
                at + Offset(r, 0f),
                stroke,
                StrokeCap.Round,
                alpha = tw * 0.9f
            )
            // This is a filled brand dot of stroke radius at the cross center, drawn at the full
            // tw alpha.
            drawCircle(brand, stroke, at, alpha = tw)
        }
    }
}
