/*
 * Bundles float animation states: pop is required, while bob and phase are optional.
 */
package chat.noko.ui.components

import androidx.compose.runtime.State

class MascotFloat(
    val pop: State<Float>,
    val bob: State<Float>?,
    val phase: State<Float>?,
)
