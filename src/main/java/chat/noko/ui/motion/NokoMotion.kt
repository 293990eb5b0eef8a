/*
 * Maps NokoMotionSpeed onto the fast, default or slow specs of a Material 3 MotionScheme, and
 * carries a reduced flag that callers check to skip animation.
 */
package chat.noko.ui.motion

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.material3.MotionScheme
import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf

/**
 * App-facing Expressive Motion roles.
 */
@Stable
class NokoMotion(
    private val scheme: MotionScheme,
    val reduced: Boolean,
) {
    /**
     * Spatial specs are for movement and size; effects specs are for colour and opacity.
     */
    fun <T> spatial(speed: NokoMotionSpeed = NokoMotionSpeed.DEFAULT): FiniteAnimationSpec<T> =
        when (speed) {
            NokoMotionSpeed.FAST -> scheme.fastSpatialSpec()
            NokoMotionSpeed.DEFAULT -> scheme.defaultSpatialSpec()
            NokoMotionSpeed.SLOW -> scheme.slowSpatialSpec()
        }

    fun <T> effects(speed: NokoMotionSpeed = NokoMotionSpeed.DEFAULT): FiniteAnimationSpec<T> =
        when (speed) {
            NokoMotionSpeed.FAST -> scheme.fastEffectsSpec()
            NokoMotionSpeed.DEFAULT -> scheme.defaultEffectsSpec()
            NokoMotionSpeed.SLOW -> scheme.slowEffectsSpec()
        }
}

/**
 * Used when no provider exists: the expressive scheme, with motion not reduced.
 */
val LocalNokoMotion = compositionLocalOf { NokoMotion(MotionScheme.expressive(), false) }
