/*
 * Covers the media draft that tracks character avatar and wallpaper files, and the encrypted store
 * for authoring drafts. A CharacterMediaDraft goes from restore to EDITING, then through
 * beginMetadataSave and reconcile to CLEANUP_PENDING and finally COMPLETE. Along the way it
 * records which files it owns and queues replaced ones in pendingDiscards, which the retry helpers
 * delete. The draft store must be initialized before upsert succeeds and writes only sealed bytes.
 * After a failed load it leaves the file untouched and refuses writes.
 */
package chat.noko.ui.components

import androidx.compose.runtime.saveable.SaverScope
import chat.noko.core.AvatarStorage
import chat.noko.core.platform.AppPaths
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CharacterMediaAndDraftsTest {
    /**
     * The bytes never matter here; the tests check only file names and whether files exist.
     */
    private val bytes = byteArrayOf(1, 2, 3)

    @Test
    fun mediaDraftStagesSavesAndCleansUpTheReplacedFiles() = runBlocking {
        // nanoTime makes the id unique, so staged files from other runs cannot collide with these.
        val id = "mediatest${System.nanoTime()}"
        val persistedAvatar = AvatarStorage.stageAvatar(bytes, id)
        val entry = PersonaEntry(id, PersonaType.CHARACTER, "Aria", avatarFileName = persistedAvatar.fileName)
        val draft = CharacterMediaDraft(entry.toMediaDraftSnapshot())
        // finishRestore moves the draft out of restoring, and the assertion below confirms it
        // reached EDITING.
        draft.finishRestore()
        assertEquals(MediaDraftPhase.EDITING, draft.phase)
        // An argument that does not match the draft's current avatar is refused with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { draft.removeAvatar("someone-else") }

        val first = AvatarStorage.stageAvatar(bytes, id)
        val second = AvatarStorage.stageAvatar(bytes, id)
        draft.replaceAvatar(first)
        draft.replaceAvatar(second)
        // The superseded stage is deleted now; the persisted file waits for the save.
        assertEquals(listOf(first), draft.pendingDiscards.toList())
        // Here the retry reports success, and the first stage is then gone from storage.
        assertTrue(retryPendingDiscards(draft))
        assertFalse(AvatarStorage.stagedExists(first))

        // Survives process death through the saver.
        val saved = with(characterMediaDraftSaver) { SaverScope { true }.save(draft) }!!
        // SaverScope { true } accepts every value, so the saver output can be restored straight
        // back; the restored draft must have an equal snapshot.
        assertEquals(draft.snapshot(), characterMediaDraftSaver.restore(saved)!!.snapshot())

        // Once the metadata save begins, referencedFileNames is what gets persisted, which is only
        // the second stage.
        draft.beginMetadataSave()
        val persisted = draft.referencedFileNames()
        assertEquals(setOf(second.fileName), persisted)
        // Both the persisted and the existing set hold the second stage, so reconcile reports
        // nothing missing. The avatar turns from Staged to Borrowed and the old persisted avatar
        // is left for cleanup.
        assertEquals(MediaReconcileResult(), draft.reconcile(persisted, setOf(second.fileName)))
        assertIs<MediaOwnership.Borrowed>(draft.avatar)
        assertEquals(MediaDraftPhase.CLEANUP_PENDING, draft.phase)
        // Cleanup deletes the replaced avatar from AppPaths.avatars and completes the draft. The
        // second stage stays, since the saved entry now refers to it.
        assertTrue(retryPostPersistenceCleanup(draft))
        assertEquals(MediaDraftPhase.COMPLETE, draft.phase)
        assertFalse(FileSystem.SYSTEM.exists(AppPaths.avatars / persistedAvatar.fileName))
        assertTrue(AvatarStorage.stagedExists(second))
    }

    @Test
    fun reconcileAfterAnInterruptedSaveDropsMissingStagesAndCancelQueuesTheRest() = runBlocking {
        // A distinct id per run keeps these staged files apart from the other test's.
        val id = "reconcile${System.nanoTime()}"
        val draft = CharacterMediaDraft(CharacterMediaDraftSnapshot())
        draft.finishRestore()
        val avatar = AvatarStorage.stageAvatar(bytes, id)
        val wallpaper = AvatarStorage.stageWallpaper(bytes, id)
        draft.replaceAvatar(avatar)
        draft.replaceWallpaper(wallpaper)
        draft.beginMetadataSave()
        // The metadata write never landed and the wallpaper stage vanished meanwhile.
        val result = draft.reconcile(persistedFileNames = emptySet(), existingStageFileNames = setOf(avatar.fileName))
        // Nothing was persisted and only the avatar stage still exists. The wallpaper is therefore
        // reported missing and set to null, and the draft returns to EDITING.
        assertEquals(MediaReconcileResult(wallpaperMissing = true), result)
        assertEquals(MediaDraftPhase.EDITING, draft.phase)
        assertNull(draft.wallpaper)

        // Cancelling before persistence moves the staged avatar into the discard queue, which the
        // retry then empties.
        draft.cancelBeforePersistence()
        assertNull(draft.avatar)
        assertTrue(retryPendingDiscards(draft))
        assertFalse(AvatarStorage.stagedExists(avatar))
        // A snapshot that puts a wallpaper stage in the avatar slot is rejected by the
        // constructor.
        assertFailsWith<IllegalArgumentException> {
            CharacterMediaDraft(CharacterMediaDraftSnapshot(avatar = MediaOwnership.Staged(wallpaper)))
        }
        // Makes the runBlocking block return Unit rather than the exception that assertFailsWith
        // returns.
        Unit
    }

    @Test
    fun draftStoreSealsRestoresAndRefusesWritesAfterABadLoad() = runBlocking {
        // A new file name per run keeps results from earlier runs out of the store.
        val file = AppPaths.files / "drafts-test-${System.nanoTime()}.enc"
        // Each call builds a fresh store over the same file and keys, so a later store shows what
        // an earlier one wrote.
        fun store() = CharacterAuthoringDraftStore(
            FileSystem.SYSTEM, file,
            seal = { chat.noko.core.platform.SecureStorage.seal("drafts-test", it) },
            unseal = { chat.noko.core.platform.SecureStorage.unseal("drafts-test", it) },
        )
        val draft = CharacterAuthoringDraft(
            id = "d1", snapshot = CharacterDraftSnapshot(name = "Secret Sally"),
            media = CharacterMediaDraftSnapshot(), createdAt = 1, origin = "local",
            enableWallpapers = true, updatedAt = 2,
        )
        val first = store()
        // Before initialize the store has not loaded, and upsert returns false.
        assertFalse(first.upsert(draft))
        first.initialize()
        assertTrue(first.upsert(draft))
        // The raw file must not contain the name in plain text, which shows the contents went
        // through seal.
        assertFalse("Secret Sally" in FileSystem.SYSTEM.read(file) { readUtf8() })

        val second = store().also { it.initialize() }
        assertEquals(CharacterDraftLoadState.READY, second.loadState.value)
        assertEquals(listOf(draft), second.drafts.value)
        assertTrue(second.delete("d1"))
        // After the delete, a fresh load finds an empty list.
        assertEquals(emptyList(), store().also { it.initialize() }.drafts.value)

        FileSystem.SYSTEM.write(file) { writeUtf8("garbage") }
        val broken = store().also { it.initialize() }
        assertEquals(CharacterDraftLoadState.ERROR, broken.loadState.value)
        // With the load in ERROR, upsert is refused and the unreadable file keeps its bytes rather
        // than being overwritten.
        assertFalse(broken.upsert(draft))
        assertEquals("garbage", FileSystem.SYSTEM.read(file) { readUtf8() })
    }
}
