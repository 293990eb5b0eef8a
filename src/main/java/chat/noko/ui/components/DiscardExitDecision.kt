package chat.noko.ui.components

import kotlinx.serialization.Serializable

@Serializable
internal enum class DiscardExitDecision {
    EXIT,
    CONFIRM,
    BLOCK,
}

/**
 * Decides what a back/exit request does: blocked while a save, a discard or an already claimed
 * exit is in flight; a confirmation when there are unsaved changes; otherwise a plain exit.
 */
internal fun discardExitDecision(
    dirty: Boolean,
    busy: Boolean,
    exitClaimed: Boolean,
    discarding: Boolean,
): DiscardExitDecision = when {
    busy || exitClaimed || discarding -> DiscardExitDecision.BLOCK
    dirty -> DiscardExitDecision.CONFIRM
    else -> DiscardExitDecision.EXIT
}
