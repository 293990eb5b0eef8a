package chat.noko.ui.motion

import androidx.compose.animation.core.FiniteAnimationSpec

/** Resolved motion specs for the Explore browse transition. */
data class NokoExploreBrowseSpecs(
    /** Fade-out of the outgoing background. */
    val fadeOut: FiniteAnimationSpec<Float>,
    /** Fade-in of the incoming background. */
    val fadeIn: FiniteAnimationSpec<Float>,
    /** Pop-in of the incoming content. */
    val popIn: FiniteAnimationSpec<Float>,
    /** Whether reduced motion is in effect. */
    val reduced: Boolean,
)
