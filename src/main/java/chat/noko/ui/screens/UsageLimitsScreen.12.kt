package chat.noko.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private val HaloGlow = Color(0xFFEDE7FF)

// Star trails: arcs circling a pole 0.9 h above the canvas, rotated by the animation progress.
private fun starTrails(t: State<Float>, stars: List<TrailStar>): DrawScope.() -> Unit = {
    val h = size.height
    val centre = Offset(size.width * 0.5f, -h * 0.9f)
    val spin = t.value * 360f
    val stroke = 1.dp.toPx()
    stars.forEach { s ->
        val r = h * s.radius
        // Only the band between 40° and 140° is drawn.
        val a = (s.angle + spin).mod(360f)
        // Angles follow drawArc: 0° points right and 90° straight down, so this band keeps the
        // arcs that dip below the pole into the canvas. return@forEach skips only this star.
        if (a < 40f || a > 140f) return@forEach
        // Bounding square of the circle of radius r around the pole, shared by both arcs.
        val arcTopLeft = Offset(centre.x - r, centre.y - r)
        val arcSize = Size(2f * r, 2f * r)
        // A faint full trail, then a brighter short segment ending at the head.
        drawArc(
            Color.White, a - s.sweep, s.sweep, useCenter = false,
            topLeft = arcTopLeft, size = arcSize, alpha = 0.10f * s.glow,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
        // Covers the last 35% of the sweep with the same end angle a.
        drawArc(
            Color.White, a - s.sweep * 0.35f, s.sweep * 0.35f, useCenter = false,
            topLeft = arcTopLeft, size = arcSize, alpha = 0.22f * s.glow,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
        // The star at the head of the arc.
        val rad = a * PI.toFloat() / 180f
        // y grows downward, so positive sin puts the head below the pole. This matches drawArc's
        // clockwise angles, so the head sits at angle a, where both arcs end.
        val head = centre + Offset(r * cos(rad), r * sin(rad))
        drawCircle(Color.White, 1.3.dp.toPx(), head, 0.5f * s.glow)
    }
}

// Two comets, each crossing the canvas during its own 10% window of the phase.
private fun haloHeroComets(phase: State<Float>): DrawScope.() -> Unit = {
    val p = phase.value
    val win = 0.10f
    fun slot(start: Float) = if (p >= start && p < start + win) ((p - start) / win) else null
    slot(0.62f)?.let { q ->
        val start = Offset(size.width * (0.88f - 0.28f * q), size.height * (0.08f + 0.64f * q))
        // The windows 0.18–0.28 and 0.62–0.72 never overlap. sin(qπ) is 0 at both window edges and
        // 1 at mid-window. For example, at p = 0.67, q = 0.5 and x = 0.74 w.
        drawComet(start, Offset(34.dp.toPx(), -26.dp.toPx()), sin(q * PI.toFloat()))
    }
    slot(0.18f)?.let { q ->
        val start = Offset(size.width * (0.12f + 0.26f * q), size.height * (0.10f + 0.60f * q))
        drawComet(start, Offset(-34.dp.toPx(), -26.dp.toPx()), sin(q * PI.toFloat()))
    }
}

// Pops the hero in with a scale and fade, and bobs it vertically.
private fun haloHeroLayer(bob: State<Float>?, pop: State<Float>): GraphicsLayerScope.() -> Unit = {
    val s = 0.80f + 0.20f * pop.value
    scaleX = s
    scaleY = s
    alpha = pop.value
    // Vertical bob of up to 3dp.
    translationY = (bob?.value ?: 0f) * 3.dp.toPx()
}

/**
 * With a null phase the ring stays still: breathe is 1 and no glint is drawn.
 */
private fun haloHeroRing(phase: State<Float>?): DrawScope.() -> Unit = {
    val p = phase?.value
    val rW = 54.dp.toPx()
    val rH = 13.dp.toPx()
    val cy = size.center.y - 34.dp.toPx()
    val cx = size.center.x
    val rectTopLeft = Offset(cx - rW / 2f, cy - rH / 2f)
    val rectSize = Size(rW, rH)

    val twoPi = 2f * PI.toFloat()
    // Soft glow ring, breathing three times per phase cycle.
    val breathe = p?.let { 0.85f + 0.15f * sin(p * 3f * twoPi) } ?: 1f
    drawOval(
        color = HaloGlow, topLeft = rectTopLeft, size = rectSize, alpha = 0.25f * breathe,
        style = Stroke(width = 7.dp.toPx()),
    )
    // Bright core on top — the same ring, just brighter.
    drawOval(
        color = Color.White, topLeft = rectTopLeft, size = rectSize, alpha = 0.98f,
        style = Stroke(width = 3.5f.dp.toPx()),
    )
    if (p != null) {
        // A glint circling the ring three times per phase cycle.
        val g = (p * 3f).mod(1f)
        // mod keeps g in [0, 1) as p·3 passes 1. For example, p = 0.5 gives g = 0.5 and θ = π,
        // which is the left end of the ellipse.
        val theta = g * twoPi
        val gx = size.center.x + (rW / 2f) * cos(theta)
        val gy = cy + (rH / 2f) * sin(theta)
        drawCircle(HaloGlow, 4.dp.toPx(), Offset(gx, gy), 0.45f)
        drawCircle(Color.White, 2.dp.toPx(), Offset(gx, gy), 0.95f)
    }
}
