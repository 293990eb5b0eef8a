package chat.noko.ui.components

/**
 * One star of the [StarField]: position as fractions of the canvas, radius in px, alpha, drift
 * speed in canvas heights per rotation cycle, and whether it takes the primary tint.
 */
internal data class Star(
    val x: Float,
    val y: Float,
    val radius: Float,
    val alpha: Float,
    val drift: Float,
    val tinted: Boolean,
)
