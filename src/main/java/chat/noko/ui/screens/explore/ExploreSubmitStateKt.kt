/*
 * Pure helpers for the explore submit flow. They read a SubmitPhase to decide whether publishing
 * is allowed, whether back presses are swallowed, whether the completion callback is due and
 * whether an interrupted publish needs recovery. They also build SubmitOutcome values. Two suspend
 * helpers manage staged source items: one stages a batch and discards partial work on failure, the
 * other installs a batch only while its generation is still current.
 */
package chat.noko.ui.screens.explore

import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.MediaDraftPhase
import java.util.concurrent.CancellationException

/**
 * The form counts as dirty when anything differs from the empty defaults. Media counts as
 * untouched only in the EDITING phase, and switching saveLocally off also counts as a change.
 */
fun exploreSubmitIsDirty(
    draft: CharacterDraftSnapshot,
    media: CharacterMediaDraftSnapshot,
    hasMasterImage: Boolean,
    hasWallpaper: Boolean,
    selectedTags: List<String>,
    saveLocally: Boolean
): Boolean = draft != CharacterDraftSnapshot() ||
    media != CharacterMediaDraftSnapshot(phase = MediaDraftPhase.EDITING) ||
    hasMasterImage ||
    hasWallpaper ||
    selectedTags.isNotEmpty() ||
    !saveLocally

fun canPublish(phase: SubmitPhase): Boolean = phase == SubmitPhase.EDITABLE

// Stages every input in order; if any stage fails, the already staged items are
// discarded and null is returned (cancellation is rethrown after the discard).
suspend fun <I, O> prepareSourceItems(
    inputs: List<I>,
    stage: suspend (I) -> O,
    discard: suspend (Collection<O>) -> Unit
): List<O>? {
    val prepared = mutableListOf<O>()
    return try {
        inputs.mapTo(prepared) { stage(it) }
    } catch (throwable: Throwable) {
        // prepared holds only the items staged before the failure, so if the third stage throws,
        // only the first two are discarded.
        discard(prepared)
        if (throwable is CancellationException) throw throwable
        null
    }
}

internal suspend fun <T> replaceSourceIfCurrent(
    gate: ExploreSourceGeneration,
    generation: Int,
    incoming: Collection<T>,
    discardIncoming: suspend (Collection<T>) -> Unit,
    install: () -> Collection<T>,
    cleanupOutgoing: suspend (Collection<T>) -> Boolean,
    onCurrentCleanupFailure: () -> Unit = {}
): Boolean {
    // A stale generation means the incoming batch is never installed, so it is discarded and
    // nothing else changes.
    if (!gate.isCurrent(generation)) {
        discardIncoming(incoming)
        return false
    }

    val outgoing = install()
    val cleanupComplete = cleanupOutgoing(outgoing)
    // The generation is checked again because it may change while the suspending cleanup runs. The
    // result stays true once install has run, even if cleanup fails.
    if (!cleanupComplete && gate.isCurrent(generation)) {
        onCurrentCleanupFailure()
    }
    return true
}

fun consumesSubmitBack(phase: SubmitPhase): Boolean = phase != SubmitPhase.EDITABLE

fun shouldDeliverSubmitCallback(phase: SubmitPhase, delivered: Boolean): Boolean =
    phase == SubmitPhase.COMPLETED && !delivered

fun shouldRecoverPublishing(
    phase: SubmitPhase,
    livePublishOwned: Boolean,
    restoringMedia: Boolean
): Boolean = phase == SubmitPhase.PUBLISHING &&
    !livePublishOwned &&
    !restoringMedia

suspend fun restoredPublishingOutcome(
    localCopyRequested: Boolean,
    cleanup: suspend () -> Boolean
): SubmitOutcome = SubmitOutcome(
    localCopyRequested,
    !cleanup()
)

/**
 * For example, requested true, persisted false and cleanup true give SubmitOutcome(true, false).
 */
fun submitOutcome(
    localCopyRequested: Boolean,
    localCopyPersisted: Boolean,
    cleanupSucceeded: Boolean
): SubmitOutcome = SubmitOutcome(
    localCopyRequested && !localCopyPersisted,
    !cleanupSucceeded
)
