package chat.noko.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * Cross-window lock trigger. Observers watch [ticks]; each increment is a
 * lock request.
 */
internal object LockSignal {
    /**
     * Starts at zero; only changes to the count matter to observers.
     */
    val ticks: MutableIntState = mutableIntStateOf(0)
}
