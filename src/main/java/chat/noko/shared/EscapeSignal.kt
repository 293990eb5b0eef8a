/*
 * Holds a Compose int state that counts Escape presses, so composables react by observing its
 * changes.
 */
package chat.noko.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Escape key presses in the main window. Observers watch [ticks]; each increment is one press.
 */
internal object EscapeSignal {
    val ticks: MutableIntState = mutableIntStateOf(0)
}
