package chat.noko.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ShakeController(
    private val scope: CoroutineScope,
    private val haptics: NokoHaptics,
) {
    /**
     * Holds a horizontal offset in pixels; zero means at rest.
     */
    private val animatable = Animatable(0f)

    val offset: Float get() = animatable.value

    /**
     * Reads the value inside the offset lambda, so shaking moves layout placement without
     * recomposing.
     */
    val offsetModifier: Modifier = Modifier.offset {
        IntOffset(animatable.value.toInt(), 0)
    }

    fun shake() {
        // Each call launches its own coroutine, so repeated calls can overlap on the same
        // animatable.
        scope.launch { animatable.shake() }
    }

    fun reject() {
        haptics.reject()
        shake()
    }
}
