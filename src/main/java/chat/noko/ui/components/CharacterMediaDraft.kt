/*
 * Tracks who owns each avatar, wallpaper and gallery file while a character is edited. It
 * separates staged files, which exist only for this draft, from borrowed files, which saved
 * metadata already names. Edits queue the files they drop. A save runs beginMetadataSave and then
 * either metadataPersisted or metadataWriteFailed. Acknowledging persistence turns referenced
 * stages into borrowed files and moves unreferenced files into post-persistence cleanup, so phase
 * runs EDITING, SAVING_METADATA, CLEANUP_PENDING, COMPLETE. Top-level functions retry deletions
 * through AvatarStorage, decide what editor exit does, and keep the draft across process death as
 * a JSON snapshot.
 */
package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import chat.noko.core.AssetKind
import chat.noko.core.AvatarStorage
import chat.noko.core.BorrowedAsset
import chat.noko.core.SecureDeleteResult
import chat.noko.core.StagedAsset
import chat.noko.core.borrowedAssetForExisting
import chat.noko.model.PersonaEntry
import chat.noko.model.nokoJson
import java.util.concurrent.CancellationException

/** Owns staging-only temporaries separately from persisted references so
 *  cancel, save, and reconciliation cannot confuse one for the other. */
class CharacterMediaDraft(snapshot: CharacterMediaDraftSnapshot) {
    /**
     * Null means no avatar. A Staged value becomes Borrowed only when a persisted metadata set
     * names its file; setters are private so every change goes through the queueing methods.
     */
    var avatar by mutableStateOf(snapshot.avatar)
        private set
    var wallpaper by mutableStateOf(snapshot.wallpaper)
        private set
    /**
     * Keyed by gallery entry ID; for a Staged entry the key must equal the asset's ownerId, as
     * validateGalleryOwnership enforces.
     */
    val gallery = mutableStateMapOf<String, MediaOwnership>()
    /**
     * Staged files the draft no longer uses that still have to be deleted; an entry leaves only on
     * an ABSENT or DELETED result, through forgetPendingDiscard, or when persistence converts the
     * queue.
     */
    val pendingDiscards = mutableStateListOf<StagedAsset>()
    /**
     * Borrowed files replaced or removed during editing; they are not deleted yet, and
     * acknowledgePersistence moves only those the saved metadata no longer names into
     * postPersistenceBorrowed.
     */
    val deferredBorrowedDeletes = mutableStateListOf<BorrowedAsset>()
    /**
     * Stage and borrowed deletions that remain after a save; while either list is non-empty the
     * phase cannot reach COMPLETE.
     */
    val postPersistenceStages = mutableStateListOf<StagedAsset>()
    val postPersistenceBorrowed = mutableStateListOf<BorrowedAsset>()
    /**
     * File names whose last delete reported DELETED_WITH_WIPE_FAILURE; a later ABSENT or DELETED
     * for the same name removes it, and any entry blocks COMPLETE and the retry helpers' success.
     */
    val wipeFailures = mutableStateListOf<String>()
    /**
     * The exact file-name set a metadata write is expected to store; metadataPersisted and
     * reconcile compare it with what was actually persisted.
     */
    var metadataIntentFileNames by mutableStateOf(snapshot.metadataIntentFileNames)
        private set
    var phase by mutableStateOf(snapshot.phase)
        private set

    /**
     * Restored input is checked the same way as live edits: unique gallery IDs, each slot holding
     * its own asset kind, and valid gallery ownership. Queues are deduplicated so a snapshot
     * cannot queue a file twice; the phase is copied as saved and recomputed only by
     * finishRestore.
     */
    init {
        require(snapshot.gallery.map { it.id }.distinct().size == snapshot.gallery.size) {
            "Duplicate gallery ownership IDs"
        }
        require(snapshot.avatar == null || snapshot.avatar.kind() == AssetKind.AVATAR)
        require(snapshot.wallpaper == null || snapshot.wallpaper.kind() == AssetKind.WALLPAPER)
        snapshot.gallery.forEach {
            validateGalleryOwnership(it.id, it.ownership)
            gallery[it.id] = it.ownership
        }
        pendingDiscards.addAll(snapshot.pendingDiscards.distinct())
        deferredBorrowedDeletes.addAll(snapshot.deferredBorrowedDeletes.distinct())
        postPersistenceStages.addAll(snapshot.postPersistenceStages.distinct())
        postPersistenceBorrowed.addAll(snapshot.postPersistenceBorrowed.distinct())
        wipeFailures.addAll(snapshot.wipeFailures.distinct())
    }

    /**
     * Captures every field so the saver can rebuild an identical draft; gallery entry order
     * follows the map's iteration order.
     */
    fun snapshot() = CharacterMediaDraftSnapshot(
        avatar = avatar,
        wallpaper = wallpaper,
        gallery = gallery.map { GalleryMediaOwnership(it.key, it.value) },
        pendingDiscards = pendingDiscards.toList(),
        deferredBorrowedDeletes = deferredBorrowedDeletes.toList(),
        postPersistenceStages = postPersistenceStages.toList(),
        postPersistenceBorrowed = postPersistenceBorrowed.toList(),
        wipeFailures = wipeFailures.toList(),
        metadataIntentFileNames = metadataIntentFileNames,
        phase = phase
    )

    /**
     * Picks a phase after a restore. Leftover post-persistence work always gives CLEANUP_PENDING.
     * Otherwise a restored CLEANUP_PENDING or COMPLETE, or an explicit success, gives COMPLETE.
     * Anything else, for example a restored SAVING_METADATA with empty queues, falls back to
     * EDITING.
     */
    fun finishRestore(persistenceAlreadySucceeded: Boolean = false) {
        phase = when {
            postPersistenceStages.isNotEmpty() || postPersistenceBorrowed.isNotEmpty() ->
                MediaDraftPhase.CLEANUP_PENDING
            persistenceAlreadySucceeded || phase == MediaDraftPhase.CLEANUP_PENDING ||
                phase == MediaDraftPhase.COMPLETE -> MediaDraftPhase.COMPLETE
            else -> MediaDraftPhase.EDITING
        }
    }

    /**
     * The outgoing value is queued by ownership before it is overwritten: an old stage goes to
     * pendingDiscards, an old borrowed file to deferredBorrowedDeletes.
     */
    fun replaceAvatar(next: StagedAsset) {
        require(next.kind == AssetKind.AVATAR)
        queueReplaced(avatar)
        avatar = MediaOwnership.Staged(next)
    }

    fun replaceWallpaper(next: StagedAsset) {
        require(next.kind == AssetKind.WALLPAPER)
        queueReplaced(wallpaper)
        wallpaper = MediaOwnership.Staged(next)
    }

    /**
     * The owner check runs only when an avatar exists, and a mismatch throws before any state
     * changes; with no avatar this only clears an already null slot.
     */
    fun removeAvatar(ownerId: String) {
        avatar?.let { requireOwner(it, ownerId) }
        queueRemoved(avatar)
        avatar = null
    }

    fun removeWallpaper(ownerId: String) {
        wallpaper?.let { requireOwner(it, ownerId) }
        queueRemoved(wallpaper)
        wallpaper = null
    }

    /**
     * Rejects an ID already present, so adding can never silently drop an existing entry without
     * queueing it.
     */
    fun addGallery(id: String, ownership: MediaOwnership) {
        require(id !in gallery) { "Duplicate gallery ownership ID" }
        validateGalleryOwnership(id, ownership)
        gallery[id] = ownership
    }

    /**
     * Also accepts an unknown ID; then gallery[id] is null and nothing is queued.
     */
    fun replaceGallery(id: String, ownership: MediaOwnership) {
        validateGalleryOwnership(id, ownership)
        queueReplaced(gallery[id])
        gallery[id] = ownership
    }

    /**
     * An unknown ID returns without effect. After queueing, borrowed deletes whose file another
     * slot still references are pruned, so a file shared by two entries survives while one still
     * uses it.
     */
    fun removeGallery(id: String) {
        val removed = gallery.remove(id) ?: return
        queueRemoved(removed)
        pruneAliasedBorrowedDeletes()
    }

    /**
     * Allowed only from EDITING. The set is copied so the recorded intent cannot change
     * afterwards; by default it is the draft's current references.
     */
    fun beginMetadataSave(referencedFileNames: Set<String> = referencedFileNames()) {
        require(phase == MediaDraftPhase.EDITING)
        metadataIntentFileNames = referencedFileNames.toSet()
        phase = MediaDraftPhase.SAVING_METADATA
    }

    /**
     * Outside SAVING_METADATA this does nothing; otherwise staged ownership and all queues are
     * kept for a later attempt.
     */
    fun metadataWriteFailed() {
        if (phase == MediaDraftPhase.SAVING_METADATA) {
            metadataIntentFileNames = null
            phase = MediaDraftPhase.EDITING
        }
    }

    /**
     * The persisted set must equal the recorded intent exactly; any difference throws instead of
     * acknowledging a different save.
     */
    fun metadataPersisted(referencedFileNames: Set<String>) {
        require(phase == MediaDraftPhase.SAVING_METADATA)
        require(metadataIntentFileNames == referencedFileNames)
        acknowledgePersistence(referencedFileNames)
    }

    /**
     * Does nothing once persistence has been acknowledged. Otherwise every staged slot value is
     * queued for discard (queueStageOnly skips borrowed ones), staged slots are emptied, borrowed
     * slots stay, and the phase returns to EDITING even from SAVING_METADATA.
     */
    fun cancelBeforePersistence() {
        if (phase == MediaDraftPhase.CLEANUP_PENDING || phase == MediaDraftPhase.COMPLETE) return
        (listOfNotNull(avatar, wallpaper) + gallery.values).forEach(::queueStageOnly)
        avatar = avatar.takeIf { it is MediaOwnership.Borrowed }
        wallpaper = wallpaper.takeIf { it is MediaOwnership.Borrowed }
        // Entries are copied to a list first because the map is modified during the loop.
        gallery.entries.toList().forEach { (id, ownership) ->
            if (ownership is MediaOwnership.Staged) gallery.remove(id)
        }
        // Borrowed files still back the committed source, so their queued
        // deletions are dropped.
        deferredBorrowedDeletes.clear()
        phase = MediaDraftPhase.EDITING
    }

    /**
     * The caller must already have cleared every pending discard and wipe failure, for example
     * through a successful retryPendingDiscards.
     */
    internal fun resetAfterSuccessfulCancel(initial: CharacterMediaDraftSnapshot) {
        require(phase == MediaDraftPhase.EDITING)
        require(pendingDiscards.isEmpty() && wipeFailures.isEmpty())
        resetToBorrowedSnapshot(initial)
    }

    /**
     * Allowed only after all post-persistence cleanup has finished.
     */
    internal fun resetAfterSuccessfulPersistence(persisted: CharacterMediaDraftSnapshot) {
        require(phase == MediaDraftPhase.COMPLETE)
        resetToBorrowedSnapshot(persisted)
    }

    /**
     * Same reset as the other two entry points, but with no phase or queue precondition on the
     * current draft.
     */
    internal fun resetToPersistedSnapshot(persisted: CharacterMediaDraftSnapshot) {
        resetToBorrowedSnapshot(persisted)
    }

    /**
     * The snapshot must carry no queued work and no save intent. A throwaway draft reuses the init
     * validation, and every slot must then be Borrowed before any current state is overwritten.
     */
    private fun resetToBorrowedSnapshot(snapshot: CharacterMediaDraftSnapshot) {
        require(snapshot.pendingDiscards.isEmpty() &&
            snapshot.deferredBorrowedDeletes.isEmpty() &&
            snapshot.postPersistenceStages.isEmpty() &&
            snapshot.postPersistenceBorrowed.isEmpty() &&
            snapshot.wipeFailures.isEmpty() &&
            snapshot.metadataIntentFileNames == null)
        val replacement = CharacterMediaDraft(snapshot)
        require(listOfNotNull(replacement.avatar, replacement.wallpaper)
            .all { it is MediaOwnership.Borrowed } &&
            replacement.gallery.values.all { it is MediaOwnership.Borrowed })
        avatar = replacement.avatar
        wallpaper = replacement.wallpaper
        gallery.clear()
        gallery.putAll(replacement.gallery)
        pendingDiscards.clear()
        deferredBorrowedDeletes.clear()
        postPersistenceStages.clear()
        postPersistenceBorrowed.clear()
        wipeFailures.clear()
        metadataIntentFileNames = null
        phase = MediaDraftPhase.EDITING
    }

    /** Adopts [snapshot] as the new source. Returns the unpersisted stages it no
     *  longer references; these are queued as pending discards. */
    fun installSource(snapshot: CharacterMediaDraftSnapshot): List<StagedAsset> {
        // Outgoing stages are computed before state is overwritten. Example: the current draft
        // stages a.jpg and has b.jpg pending, and the new source references only a.jpg; outgoing
        // is [b.jpg], which is returned and queued again for discard.
        val replacement = CharacterMediaDraft(snapshot)
        val replacementReferences = replacement.referencedFileNames()
        val outgoingStages = allUnpersistedStages()
            .filter { it.fileName !in replacementReferences }
        // Only wipe failures of outgoing stages are carried over; other wipe failures of the
        // current draft are replaced by the incoming ones.
        val outgoingWipeFailures = wipeFailures.filter { fileName ->
            outgoingStages.any { it.fileName == fileName }
        }
        avatar = replacement.avatar
        wallpaper = replacement.wallpaper
        gallery.clear()
        gallery.putAll(replacement.gallery)
        pendingDiscards.clear()
        pendingDiscards.addAll(replacement.pendingDiscards)
        // trackPendingDiscard skips stages the replacement already lists as pending.
        outgoingStages.forEach(::trackPendingDiscard)
        deferredBorrowedDeletes.clear()
        deferredBorrowedDeletes.addAll(replacement.deferredBorrowedDeletes)
        postPersistenceStages.clear()
        postPersistenceStages.addAll(replacement.postPersistenceStages)
        postPersistenceBorrowed.clear()
        postPersistenceBorrowed.addAll(replacement.postPersistenceBorrowed)
        // Wipe failures of the outgoing stages are kept alongside the new ones.
        wipeFailures.clear()
        wipeFailures.addAll((replacement.wipeFailures + outgoingWipeFailures).distinct())
        metadataIntentFileNames = replacement.metadataIntentFileNames
        // The phase is adopted as stored in the snapshot; finishRestore is not applied here.
        phase = replacement.phase
        return outgoingStages
    }

    /**
     * Aligns restored ownership with storage, given the file names in persisted metadata and the
     * stage files still on disk. It returns which slots lost a staged file that is neither
     * persisted nor present.
     */
    fun reconcile(
        persistedFileNames: Set<String>,
        existingStageFileNames: Set<String>
    ): MediaReconcileResult {
        var avatarMissing = false
        var wallpaperMissing = false
        val galleryMissing = mutableListOf<String>()
        // A persisted set equal to the saving intent means the write completed.
        if (phase == MediaDraftPhase.SAVING_METADATA &&
            metadataIntentFileNames == persistedFileNames
        ) {
            acknowledgePersistence(persistedFileNames)
            return MediaReconcileResult()
        } else if (phase == MediaDraftPhase.SAVING_METADATA) {
            // Here the persisted set differs from the intent, so the write is treated as failed
            // and the draft returns to EDITING before each slot is checked.
            metadataWriteFailed()
        }
        // Staged files that were persisted become borrowed, staged files still on disk stay, and
        // vanished ones clear the slot and are reported as missing.
        avatar = reconcileOwnership(avatar, persistedFileNames, existingStageFileNames) {
            avatarMissing = true
        }
        wallpaper = reconcileOwnership(wallpaper, persistedFileNames, existingStageFileNames) {
            wallpaperMissing = true
        }
        gallery.entries.toList().forEach { (id, current) ->
            val reconciled = reconcileOwnership(current, persistedFileNames, existingStageFileNames) {
                galleryMissing += id
            }
            if (reconciled == null) gallery.remove(id) else gallery[id] = reconciled
        }
        // A pending discard whose file is gone, or is now named by persisted metadata, needs no
        // deletion; recording ABSENT drops it and clears any wipe failure for it.
        pendingDiscards.toList().forEach { staged ->
            if (staged.fileName !in existingStageFileNames ||
                staged.fileName in persistedFileNames
            ) {
                recordPendingDiscardResult(staged, SecureDeleteResult.ABSENT)
            }
        }
        postPersistenceStages.toList().forEach { staged ->
            if (staged.fileName !in existingStageFileNames ||
                staged.fileName in persistedFileNames
            ) {
                recordPostStageResult(staged, SecureDeleteResult.ABSENT)
            }
        }
        // Borrowed deletes for files that are still referenced are dropped.
        postPersistenceBorrowed.toList().forEach { deferred ->
            if (deferred.fileName in referencedFileNames()) {
                recordPostBorrowedResult(deferred, SecureDeleteResult.ABSENT)
            }
        }
        // Sets the final phase: CLEANUP_PENDING if post work remains, otherwise EDITING unless the
        // restored phase was already past persistence.
        finishRestore()
        return MediaReconcileResult(avatarMissing, wallpaperMissing, galleryMissing)
    }

    /**
     * Being a set, it collapses slots that share a file name into one entry.
     */
    fun referencedFileNames(): Set<String> =
        buildSet {
            listOfNotNull(avatar, wallpaper).forEach { add(it.fileName()) }
            gallery.values.forEach { add(it.fileName()) }
        }

    /**
     * Includes pending discards as well as staged slots; distinct removes assets that appear in
     * both.
     */
    fun allUnpersistedStages(): List<StagedAsset> =
        (listOfNotNull(avatar, wallpaper).mapNotNull { (it as? MediaOwnership.Staged)?.asset } +
            gallery.values.mapNotNull { (it as? MediaOwnership.Staged)?.asset } +
            pendingDiscards).distinct()

    fun trackPendingDiscard(asset: StagedAsset) {
        if (asset !in pendingDiscards) pendingDiscards += asset
    }

    /**
     * FILE_REMAINS and DELETED_WITH_WIPE_FAILURE keep the entry queued, and the latter also adds
     * the name to wipeFailures, so a later retry runs again.
     */
    fun recordPendingDiscardResult(asset: StagedAsset, result: SecureDeleteResult) {
        recordDeleteResult(asset.fileName, result)
        if (result == SecureDeleteResult.ABSENT || result == SecureDeleteResult.DELETED) pendingDiscards.remove(asset)
    }

    /**
     * Drops the entry and its wipe failure without attempting any deletion.
     */
    fun forgetPendingDiscard(asset: StagedAsset) {
        pendingDiscards.remove(asset)
        wipeFailures.remove(asset.fileName)
    }

    /**
     * A successful result removes the stage, and the draft may then advance to COMPLETE.
     */
    fun recordPostStageResult(asset: StagedAsset, result: SecureDeleteResult) {
        recordDeleteResult(asset.fileName, result)
        if (result == SecureDeleteResult.ABSENT || result == SecureDeleteResult.DELETED) {
            postPersistenceStages.remove(asset)
        }
        finishPostCleanupIfDone()
    }

    fun recordPostBorrowedResult(asset: BorrowedAsset, result: SecureDeleteResult) {
        recordDeleteResult(asset.fileName, result)
        if (result == SecureDeleteResult.ABSENT || result == SecureDeleteResult.DELETED) {
            postPersistenceBorrowed.remove(asset)
        }
        finishPostCleanupIfDone()
    }

    /**
     * True while any post-persistence deletion or any wipe failure remains; wipe failures count
     * whether they came from pending discards or post work.
     */
    fun postCleanupFailed(): Boolean =
        postPersistenceStages.isNotEmpty() ||
            postPersistenceBorrowed.isNotEmpty() ||
            wipeFailures.isNotEmpty()

    /**
     * A borrowed file is queued as deferred rather than deleted, because saved metadata may still
     * point at it until the next save lands.
     */
    private fun queueReplaced(current: MediaOwnership?) {
        when (current) {
            null -> Unit
            is MediaOwnership.Staged -> queueStageOnly(current)
            // Borrowed files are only deleted once a metadata save no longer
            // references them.
            is MediaOwnership.Borrowed -> queueBorrowed(current.asset)
        }
    }

    private fun queueRemoved(current: MediaOwnership?) {
        when (current) {
            null -> Unit
            is MediaOwnership.Staged -> queueStageOnly(current)
            is MediaOwnership.Borrowed -> queueBorrowed(current.asset)
        }
    }

    /**
     * Borrowed ownership is ignored, and an asset already queued is not added twice.
     */
    private fun queueStageOnly(ownership: MediaOwnership) {
        if (ownership is MediaOwnership.Staged && ownership.asset !in pendingDiscards) {
            pendingDiscards += ownership.asset
        }
    }

    private fun queueBorrowed(asset: BorrowedAsset) {
        if (asset !in deferredBorrowedDeletes) deferredBorrowedDeletes += asset
    }

    /**
     * Maps one slot through a completed save. A referenced stage becomes Borrowed; an unreferenced
     * stage is queued for post-persistence deletion and the slot cleared; an unreferenced borrowed
     * value is cleared here without queueing, since its deletion depends on
     * deferredBorrowedDeletes.
     */
    private fun persistedOwnership(
        ownership: MediaOwnership?,
        referencedFileNames: Set<String>
    ): MediaOwnership? = when (ownership) {
        null -> null
        is MediaOwnership.Borrowed ->
            ownership.takeIf { it.asset.fileName in referencedFileNames }
        is MediaOwnership.Staged -> {
            val staged = ownership.asset
            if (staged.fileName in referencedFileNames) {
                MediaOwnership.Borrowed(borrowed(staged))
            } else {
                postPersistenceStages += staged
                null
            }
        }
    }

    /**
     * Unlike persistedOwnership, nothing is queued here, and borrowed ownership is kept whatever
     * the persisted set holds.
     */
    private fun reconcileOwnership(
        ownership: MediaOwnership?,
        persistedFileNames: Set<String>,
        existingStageFileNames: Set<String>,
        onMissing: () -> Unit
    ): MediaOwnership? = when (ownership) {
        is MediaOwnership.Borrowed -> ownership
        null -> null
        is MediaOwnership.Staged -> {
            val staged = ownership.asset
            when {
                staged.fileName in persistedFileNames ->
                    MediaOwnership.Borrowed(borrowed(staged))
                staged.fileName in existingStageFileNames -> ownership
                else -> {
                    onMissing()
                    null
                }
            }
        }
    }

    /**
     * Blank IDs and non-gallery kinds are rejected. Only staged ownership must match the ID;
     * borrowed ownership is not checked against it.
     */
    private fun validateGalleryOwnership(id: String, ownership: MediaOwnership) {
        require(id.isNotBlank())
        require(ownership.kind() == AssetKind.GALLERY)
        if (ownership is MediaOwnership.Staged) {
            require(ownership.asset.ownerId == id)
        }
    }

    /**
     * Keeps a shared file from being deleted later while some slot still references it.
     */
    private fun pruneAliasedBorrowedDeletes() {
        val referenced = referencedFileNames()
        deferredBorrowedDeletes.removeAll { it.fileName in referenced }
    }

    /**
     * Leaves one entry per file name and drops files the draft still references. Example: a.jpg
     * reached from both a staged slot and pendingDiscards ends up queued once.
     */
    private fun dedupePostWork() {
        val referenced = referencedFileNames()
        val stages = postPersistenceStages.distinctBy { it.fileName }
            .filterNot { it.fileName in referenced }
        val borrowed = postPersistenceBorrowed.distinctBy { it.fileName }
            .filterNot { it.fileName in referenced }
        postPersistenceStages.clear()
        postPersistenceStages.addAll(stages)
        postPersistenceBorrowed.clear()
        postPersistenceBorrowed.addAll(borrowed)
    }

    /**
     * Order matters. Slots are converted first, which may queue stages; discards and deferred
     * deletes are moved next; deduplication then removes anything still referenced; and if nothing
     * is left to delete, finishPostCleanupIfDone moves straight to COMPLETE.
     */
    private fun acknowledgePersistence(referencedFileNames: Set<String>) {
        avatar = persistedOwnership(avatar, referencedFileNames)
        wallpaper = persistedOwnership(wallpaper, referencedFileNames)
        gallery.keys.toList().forEach { id ->
            val persisted = persistedOwnership(gallery[id], referencedFileNames)
            if (persisted == null) gallery.remove(id) else gallery[id] = persisted
        }
        // Discards not named by the saved metadata become post-persistence cleanup.
        postPersistenceStages += pendingDiscards.filterNot { it.fileName in referencedFileNames }
        postPersistenceBorrowed += deferredBorrowedDeletes.filterNot {
            it.fileName in referencedFileNames
        }
        pendingDiscards.clear()
        deferredBorrowedDeletes.clear()
        metadataIntentFileNames = null
        dedupePostWork()
        phase = MediaDraftPhase.CLEANUP_PENDING
        finishPostCleanupIfDone()
    }

    /**
     * FILE_REMAINS leaves wipeFailures unchanged, so an earlier wipe failure for that file stays
     * recorded.
     */
    private fun recordDeleteResult(fileName: String, result: SecureDeleteResult) {
        when (result) {
            SecureDeleteResult.ABSENT, SecureDeleteResult.DELETED ->
                wipeFailures.remove(fileName)
            SecureDeleteResult.DELETED_WITH_WIPE_FAILURE -> {
                if (fileName !in wipeFailures) wipeFailures += fileName
            }
            SecureDeleteResult.FILE_REMAINS -> Unit
        }
    }

    /**
     * Moves to COMPLETE only from CLEANUP_PENDING, never from EDITING or SAVING_METADATA.
     */
    private fun finishPostCleanupIfDone() {
        if (phase == MediaDraftPhase.CLEANUP_PENDING &&
            postPersistenceStages.isEmpty() &&
            postPersistenceBorrowed.isEmpty() &&
            wipeFailures.isEmpty()
        ) {
            phase = MediaDraftPhase.COMPLETE
        }
    }
}

fun MediaOwnership.kind(): AssetKind = when (this) {
    is MediaOwnership.Borrowed -> asset.kind
    is MediaOwnership.Staged -> asset.kind
}

fun MediaOwnership.fileName(): String = when (this) {
    is MediaOwnership.Borrowed -> asset.fileName
    is MediaOwnership.Staged -> asset.fileName
}

/**
 * Reads the owner from whichever asset type the slot holds and throws on mismatch.
 */
private fun requireOwner(ownership: MediaOwnership, ownerId: String) {
    val expected = when (ownership) {
        is MediaOwnership.Borrowed -> ownership.asset.ownerId
        is MediaOwnership.Staged -> ownership.asset.ownerId
    }
    require(expected == ownerId) { "Media owner does not match the editor entry" }
}

/**
 * Keeps kind, owner and file name, so the file is the same and only the ownership role changes.
 */
fun borrowed(staged: StagedAsset): BorrowedAsset =
    BorrowedAsset(staged.kind, staged.ownerId, staged.fileName)

/**
 * Builds an all-borrowed snapshot from saved persona data. Avatar and wallpaper are owned by the
 * persona ID and each gallery file by its own entry ID, so resetToBorrowedSnapshot accepts the
 * result.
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
            ownership = MediaOwnership.Borrowed(borrowedAssetForExisting(AssetKind.GALLERY, it.id, it.fileName)),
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
    // Iterates over a copy because recording a result mutates pendingDiscards. Any failure other
    // than cancellation counts as FILE_REMAINS, and cancellation is rethrown. The guard runs after
    // each delete attempt and before its result is recorded.
    pendingDiscards.toList().forEach { asset ->
        val result = runCatching { AvatarStorage.discard(asset) }
            .getOrElse { if (it is CancellationException) throw it else SecureDeleteResult.FILE_REMAINS }
        if (!mutationEnabled()) return false
        recordPendingDiscardResult(asset, result)
    }
    // Success needs both an empty pending queue and no wipe failures, including failures left by
    // other cleanup.
    return pendingDiscards.isEmpty() && wipeFailures.isEmpty()
}

suspend fun retryPendingDiscards(media: CharacterMediaDraft): Boolean = media.retryPendingDiscardsWhile()

internal suspend inline fun CharacterMediaDraft.retryPendingDiscards(
    crossinline discard: suspend (StagedAsset) -> SecureDeleteResult,
): Boolean {
    // Same loop with a caller-supplied discard function and no mutation guard.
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
suspend fun retryPostPersistenceCleanup(media: CharacterMediaDraft): Boolean = with(media) {
    // References are read once before either loop; a queued file still referenced is recorded as
    // ABSENT and dropped without deleting it.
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
            // Borrowed leftovers go through cleanupBorrowed rather than discard.
            runCatching { AvatarStorage.cleanupBorrowed(asset) }
                .getOrElse { if (it is CancellationException) throw it else SecureDeleteResult.FILE_REMAINS }
        }
        recordPostBorrowedResult(asset, result)
    }
    // True only when both post-persistence queues and wipeFailures are empty.
    return !postCleanupFailed()
}

/**
 * Encodes the full snapshot as one JSON string. Restoring runs the init validation but not
 * finishRestore, so the phase comes back as it was saved.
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
    // The initial snapshot is used only when no saved state exists for this draftId.
    CharacterMediaDraft(initial)
}

@Composable
fun rememberCharacterEditorMediaDraft(
    draftId: String,
    initial: CharacterMediaDraftSnapshot,
): CharacterMediaDraft = remember(draftId) {
    // Plain remember does not go through characterMediaDraftSaver, so this draft does not survive
    // process death.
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
    retryPending: suspend () -> Boolean = { retryPendingDiscards(media) },
    retryPostPersistence: suspend () -> Boolean = { retryPostPersistenceCleanup(media) },
): Boolean {
    // resetSafe holds in EDITING and SAVING_METADATA. Example: in EDITING with one staged avatar,
    // the cancel queues it, retryPending deletes it, and the draft and editor are reset. In
    // CLEANUP_PENDING only post-persistence cleanup is retried.
    val resetSafe = media.phase != MediaDraftPhase.CLEANUP_PENDING &&
        media.phase != MediaDraftPhase.COMPLETE
    val cleanupComplete = if (resetSafe) {
        media.cancelBeforePersistence()
        retryPending()
    } else {
        retryPostPersistence()
    }
    // After persistence nothing is reset even when cleanup succeeds; the caller only receives
    // true.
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
    // Without a required retry, cleanup counts as complete and exit runs at once.
    val cleanupComplete = if (retryRequired) retry() else true
    if (cleanupComplete) {
        exit()
    }
    return cleanupComplete
}
