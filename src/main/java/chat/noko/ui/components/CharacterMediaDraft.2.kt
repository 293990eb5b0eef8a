package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import chat.noko.core.AssetKind
import chat.noko.core.AvatarStorage
import chat.noko.core.BorrowedAsset
import chat.noko.core.SecureDeleteResult
import chat.noko.core.StagedAsset
import chat.noko.core.borrowedAssetForExisting
import chat.noko.model.PersonaEntry
import chat.noko.model.nokoJson
import java.util.concurrent.CancellationException

fun MediaOwnership.kind(): AssetKind = when (this) {
    is MediaOwnership.Borrowed -> asset.kind
    is MediaOwnership.Staged -> asset.kind
}

fun MediaOwnership.fileName(): String = when (this) {
    is MediaOwnership.Borrowed -> asset.fileName
    is MediaOwnership.Staged -> asset.fileName
}

/**
 * Fails with IllegalArgumentException when the asset belongs to a different entry.
 */
private fun MediaOwnership.requireOwner(ownerId: String) {
    val expected = when (this) {
        is MediaOwnership.Borrowed -> asset.ownerId
        is MediaOwnership.Staged -> asset.ownerId
    }
    require(expected == ownerId) { "Media owner does not match the editor entry" }
}

fun StagedAsset.borrowed(): BorrowedAsset =
    BorrowedAsset(kind, ownerId, fileName)

/**
 * Every existing file starts as Borrowed; gallery items use their own item id as owner, not the
 * entry id.
 */
fun PersonaEntry.toMediaDraftSnapshot(): CharacterMediaDraftSnapshot {
    val avatar = avatarFileName?.let {
        MediaOwnership.Borrowed(borrowedAssetForExisting(AssetKind.AVATAR, id, it))
    }
    val wallpaper = wallpaperFileName?.let {
        MediaOwnership.Borrowed(borrowedAssetForExisting(AssetKind.WALLPAPER, id, it))
    }
    val gallery = gallery.map {
        GalleryMediaOwnership(
            id = it.id,
            media = MediaOwnership.Borrowed(borrowedAssetForExisting(AssetKind.GALLERY, it.id, it.fileName)),
        )
    }
    return CharacterMediaDraftSnapshot(avatar = avatar, wallpaper = wallpaper, gallery = gallery)
}

/**
 * Attempts cleanup for durable discard tombstones. Returns false as soon as [mutationEnabled]
 * reports that the draft may no longer be changed.
 */
suspend fun CharacterMediaDraft.retryPendingDiscardsWhile(
    mutationEnabled: () -> Boolean = { true },
): Boolean {
    pendingDiscards.toList().forEach { asset ->
        val result = runCatching { AvatarStorage.discard(asset) }
            .getOrElse { if (it is CancellationException) throw it else SecureDeleteResult.FILE_REMAINS }
        // Checked after each discard so an editor that has stopped allowing changes gets no result
        // recorded; the asset stays pending for a later retry.
        if (!mutationEnabled()) return false
        recordPendingDiscardResult(asset, result)
    }
    // Success needs both lists empty, so a discard that left an unwiped file still reports false.
    return pendingDiscards.isEmpty() && wipeFailures.isEmpty()
}

suspend fun CharacterMediaDraft.retryPendingDiscards(): Boolean = retryPendingDiscardsWhile()

internal suspend inline fun CharacterMediaDraft.retryPendingDiscards(
    crossinline discard: suspend (StagedAsset) -> SecureDeleteResult,
): Boolean {
    // Iterates over a copy because recording a result can remove the asset from pendingDiscards.
    pendingDiscards.toList().forEach { asset ->
        val result = runCatching { discard(asset) }.getOrElse { error ->
            if (error is CancellationException) throw error
            SecureDeleteResult.FILE_REMAINS
        }
        recordPendingDiscardResult(asset, result)
    }
    return pendingDiscards.isEmpty() && wipeFailures.isEmpty()
}

/**
 * Retries cleanup of stages and borrowed assets left after persistence, skipping files the draft
 * still references. Returns true when no post-persistence cleanup has failed.
 */
suspend fun CharacterMediaDraft.retryPostPersistenceCleanup(): Boolean {
    // Taken once before both loops; a staged or borrowed file the draft still points at is
    // recorded as ABSENT instead of being deleted.
    val referenced = referencedFileNames()
    postPersistenceStages.toList().forEach { asset ->
        val result = if (asset.fileName in referenced) {
            SecureDeleteResult.ABSENT
        } else {
            runCatching { AvatarStorage.discard(asset) }
                .getOrElse { if (it is CancellationException) throw it else SecureDeleteResult.FILE_REMAINS }
        }
        recordPostStageResult(asset, result)
    }
    postPersistenceBorrowed.toList().forEach { asset ->
        val result = if (asset.fileName in referenced) {
            SecureDeleteResult.ABSENT
        } else {
            runCatching { AvatarStorage.cleanupBorrowed(asset) }
                .getOrElse { if (it is CancellationException) throw it else SecureDeleteResult.FILE_REMAINS }
        }
        recordPostBorrowedResult(asset, result)
    }
    return !postCleanupFailed()
}

/**
 * The draft is saved as its JSON snapshot string, which keeps the Saver value a plain String.
 */
val characterMediaDraftSaver: Saver<CharacterMediaDraft, String> = Saver(
    save = { nokoJson.encodeToString(CharacterMediaDraftSnapshot.serializer(), it.snapshot()) },
    restore = { CharacterMediaDraft(nokoJson.decodeFromString(CharacterMediaDraftSnapshot.serializer(), it)) },
)

/**
 * Restores durable staged ownership after process death through [characterMediaDraftSaver].
 * The draft is recreated whenever [draftId] changes.
 */
@Composable
fun rememberCharacterMediaDraft(
    draftId: String,
    initial: CharacterMediaDraftSnapshot,
): CharacterMediaDraft = rememberSaveable(draftId, saver = characterMediaDraftSaver) {
    CharacterMediaDraft(initial)
}

/**
 * Unlike rememberCharacterMediaDraft, this is not saveable, so staged ownership is lost on process
 * death.
 */
@Composable
fun rememberCharacterEditorMediaDraft(
    draftId: String,
    initial: CharacterMediaDraftSnapshot,
): CharacterMediaDraft = remember(draftId) {
    CharacterMediaDraft(initial)
}

/**
 * Before persistence, cancels the draft and retries pending discards; afterwards, retries
 * post-persistence cleanup. Draft and editor state are reset only after a successful
 * pre-persistence cleanup.
 */
suspend fun prepareEditorExit(
    media: CharacterMediaDraft,
    initialMedia: CharacterMediaDraftSnapshot,
    resetEditorState: () -> Unit,
    retryPending: suspend () -> Boolean = { media.retryPendingDiscards() },
    retryPostPersistence: suspend () -> Boolean = { media.retryPostPersistenceCleanup() },
): Boolean {
    // CLEANUP_PENDING and COMPLETE mean persistence has already happened, so cancelling or
    // resetting to the initial media would drop saved files.
    val resetSafe = media.phase != MediaDraftPhase.CLEANUP_PENDING &&
        media.phase != MediaDraftPhase.COMPLETE
    val cleanupComplete = if (resetSafe) {
        // Cancel first so the draft's staged assets become pending discards before the retry runs
        // over them.
        media.cancelBeforePersistence()
        retryPending()
    } else {
        retryPostPersistence()
    }
    // Reset only after cleanup succeeds, so a failed discard keeps its tombstones in the draft and
    // the exit can be retried.
    if (cleanupComplete && resetSafe) {
        media.resetAfterSuccessfulCancel(initialMedia)
        resetEditorState()
    }
    return cleanupComplete
}

/**
 * Runs [retry] when required and calls [exit] only once cleanup is complete.
 */
internal suspend fun runCleanupOnlyExit(
    retryRequired: Boolean,
    retry: suspend () -> Boolean,
    exit: () -> Unit,
): Boolean {
    // With nothing to retry, exit runs straight away.
    val cleanupComplete = if (retryRequired) retry() else true
    if (cleanupComplete) {
        exit()
    }
    return cleanupComplete
}
