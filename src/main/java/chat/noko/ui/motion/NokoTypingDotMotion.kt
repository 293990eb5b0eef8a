/*
 * Holds animated alpha and vertical offset states for a typing dot.
 */
package chat.noko.ui.motion

import androidx.compose.runtime.State

data class NokoTypingDotMotion(
    val alpha: State<Float>,
    val offsetY: State<Float>,
)
