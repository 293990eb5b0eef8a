/*
 * Builds a remembered ShakeController from a coroutine scope and haptics, and defines a shake that
 * swings a float through shrinking offsets over 400 ms before settling at zero.
 */
package chat.noko.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import chat.noko.ui.platform.rememberNokoHaptics

@Composable
fun rememberShakeController(): ShakeController {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    return remember { ShakeController(scope, haptics) }
}

private val ShakeSpec =
    keyframes<Float> {
        durationMillis = 400
        0f at 0
        -18f at 50
        18f at 100
        -14f at 150
        14f at 200
        -8f at 250
        8f at 300
        -4f at 350
        0f at 400
    }

internal suspend fun Animatable<Float, *>.shake() {
    // The target 0f matches the last keyframe, so the value always ends at rest.
    animateTo(0f, ShakeSpec)
}
