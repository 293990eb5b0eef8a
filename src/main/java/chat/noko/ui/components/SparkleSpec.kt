package chat.noko.ui.components

/** One sparkle around the mascot: its offset in dp from the centre, twinkle stagger and radius in dp. */
data class SparkleSpec(
    val dx: Float,
    val dy: Float,
    val stagger: Float,
    val r: Float,
)
