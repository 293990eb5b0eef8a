package chat.noko.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Horizontal shake for a wrong/invalid field, driven by a coroutine-controlled [Animatable].
 */
@Stable
class ShakeController internal constructor(
    private val scope: CoroutineScope,
    private val haptics: NokoHaptics,
) {
    /**
     * Holds a horizontal offset in pixels; zero means at rest. Starts and ends at 0, so the shake
     * always comes to rest with no offset; the keyframes carry all of the motion.
     */
    internal val translation = Animatable(0f)

    val offset: Float get() = translation.value

    /**
     * Reads the value inside the offset lambda, so shaking moves layout placement without
     * recomposing.
     */
    val offsetModifier: Modifier = Modifier.offset {
        IntOffset(translation.value.toInt(), 0)
    }

    fun shake() {
        // Each call launches its own coroutine, so repeated calls can overlap on the same
        // animatable; a new call cancels the running animateTo and restarts from the current
        // offset.
        scope.launch { translation.shake() }
    }

    /** Plays the shake + the error haptic. */
    fun reject() {
        haptics.reject()
        shake()
    }
}
