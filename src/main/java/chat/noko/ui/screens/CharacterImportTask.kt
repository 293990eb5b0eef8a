/*
 * Imports the selected parsed characters one by one. For each, it stages the avatar, wallpaper and
 * gallery bytes to storage, builds a character entry that points at the staged file names, saves
 * it and adds the index to the shared progress. Staged files stay registered with the media draft
 * for discard until their entry is saved, so a failed or cancelled import removes them. Afterwards
 * it clears the job handle, then either confirms and offers a wallpaper prompt or completes, or
 * shows a generic error.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.noko.core.AvatarStorage
import chat.noko.core.CharacterCodec
import chat.noko.core.EntryWriteResult
import chat.noko.core.SettingsManager
import chat.noko.core.StagedAsset
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.platform.NokoHaptics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class CharacterImportTask(
    private val sourceIndices: List<Int>,
    private val frozenOperationIds: Map<Int, String>,
    private val cleanupMedia: CharacterMediaDraft,
    private val genericErrorMsg: String,
    private val haptics: NokoHaptics,
    private val onComplete: () -> Unit,
    private val characters: MutableState<List<CharacterCodec.ImportedCharacter>>,
    private val progress: MutableState<CharacterImportProgress>,
    private val importJob: MutableState<Job?>,
    private val errorMessage: MutableState<String?>,
    private val state: MutableState<ImportState>,
    private val wallpaperPromptShown: State<Boolean>,
    private val wallpaperPromptFor: MutableState<String?>,
) {
    suspend fun run() {
        var failed = false
        // Indices run in order and the loop stops at the first failure; entries saved before it
        // stay saved.
        for (sourceIndex in sourceIndices) {
            val imported = characters.value[sourceIndex]
            val id = frozenOperationIds.getValue(sourceIndex)
            val stagedAssets = mutableListOf<StagedAsset>()

            try {
                // Gallery files are staged by image id, so duplicate ids fail this check, and the
                // generic catch turns that into an import error.
                require(imported.gallery.map { it.id }.distinct().size == imported.gallery.size)
                val avatar = imported.avatarBytes?.let {
                    AvatarStorage.stageAvatar(it, id).also(stagedAssets::add).also(cleanupMedia::trackPendingDiscard)
                }
                val wallpaper = imported.wallpaperBytes?.let {
                    AvatarStorage.stageWallpaper(it, id).also(stagedAssets::add).also(cleanupMedia::trackPendingDiscard)
                }
                // Images are paired with byte arrays by position, and images with no bytes are
                // dropped: 5 images with 3 byte arrays keep only the first 3.
                val gallery = imported.gallery.take(imported.galleryBytes.size).mapIndexed { index, image ->
                    val asset = AvatarStorage.stageGallery(imported.galleryBytes[index], image.id)
                    stagedAssets += asset
                    cleanupMedia.trackPendingDiscard(asset)
                    image.copy(fileName = asset.fileName)
                }
                val entry = PersonaEntry(
                    id = id,
                    type = PersonaType.CHARACTER,
                    name = imported.name,
                    description = imported.description,
                    personality = imported.personality,
                    scenario = imported.scenario,
                    greetingMessage = imported.greetingMessage,
                    exampleDialogue = imported.exampleDialogue,
                    alternateGreetings = imported.alternateGreetings,
                    customModifiers = imported.customModifiers,
                    gallery = gallery,
                    avatarFileName = avatar?.fileName,
                    wallpaperFileName = wallpaper?.fileName,
                    origin = "imported",
                )
                // Any result other than success discards this character's staged files and stops
                // the import.
                if (SettingsManager.saveEntry(entry) != EntryWriteResult.SUCCESS) {
                    failed = true
                    withContext(NonCancellable) { discardPendingMedia(cleanupMedia) }
                    break
                }
                progress.value = progress.value.copy(
                    completedSourceIndices = progress.value.completedSourceIndices + sourceIndex
                )
                // Once the entry is saved, its files leave the discard list, so a later failure
                // cannot delete media the saved entry uses.
                stagedAssets.forEach(cleanupMedia::forgetPendingDiscard)
            } catch (error: CancellationException) {
                withContext(NonCancellable) { discardPendingMedia(cleanupMedia) }
                throw error
            } catch (error: Throwable) {
                withContext(NonCancellable) { discardPendingMedia(cleanupMedia) }
                failed = true
                break
            }
        }
        // This runs only when the loop ends without cancellation.
        importJob.value = null
        if (!failed) {
            haptics.confirm()
            val imported = sourceIndices.map { characters.value[it] }
            // The first selected character with wallpaper bytes is chosen. For selections [2, 5]
            // where only 5 has a wallpaper, the prompt names character 5.
            val withWallpaper = imported.firstOrNull { it.wallpaperBytes != null }
            // When the prompt is shown, onComplete is not called here.
            if (withWallpaper != null && !wallpaperPromptShown.value) wallpaperPromptFor.value = withWallpaper.name
            else onComplete()
        } else {
            // Every failure cause shows the same message.
            errorMessage.value = genericErrorMsg
            state.value = ImportState.ERROR
        }
    }
}
