/*
 * Two setters for the swipe-to-regenerate state. Each writes straight into the Compose state
 * holder it is given, so any composable reading that holder recomposes with the new value.
 */
package chat.noko.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/** Sets the swipe-to-regenerate progress shown by the row's indicator. */
internal fun setRegenProgress(regenProgress: MutableFloatState, value: Float) {
    regenProgress.floatValue = value
}

/** Sets (or clears, with null) the offset the row was released at. */
internal fun setRegenReleaseOffset(regenReleaseOffset: MutableState<Float?>, value: Float?) {
    regenReleaseOffset.value = value
}
