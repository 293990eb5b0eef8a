package chat.noko.ui.util

import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.toggle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps a persist lambda so every settings toggle gets the same treatment:
 * we emit a toggle haptic immediately (optimistic UI — the switch visibly flips first),
 * then fire [persist] on [scope] without waiting for it.
 */
fun NokoHaptics.persistToggle(scope: CoroutineScope, persist: suspend (Boolean) -> Unit): (Boolean) -> Unit =
    { checked ->
        toggle(checked)
        scope.launch { persist(checked) }
    }
