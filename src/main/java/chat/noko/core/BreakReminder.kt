package chat.noko.core

import chat.noko.core.platform.NokoConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide singleton. Call [debugForce] to show the break screen without waiting
 * for the real interval; it only raises the [forced] flag.
 */
object BreakReminder {

    /** 3 hours. */
    const val INTERVAL_MS = 3 * 60 * 60 * 1000L

    /** How often the running app checks whether the interval has elapsed. */
    const val TICK_MS = 60_000L

    /**
     * Starts false; only clearForced sets it back after a forced show.
     */
    private val _forced = MutableStateFlow(false)
    val forced: StateFlow<Boolean> = _forced.asStateFlow()

    /**
     * DEBUG ONLY: sets [forced] to true. No-op in release builds.
     */
    fun debugForce() {
        // Release builds return here, so forced can only become true in debug builds.
        if (!NokoConfig.isDebug) return
        _forced.value = true
    }

    /** Resets the forced flag. */
    fun clearForced() { _forced.value = false }
}
