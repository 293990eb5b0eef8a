/*
 * Runs post-persistence media cleanup, then applies the wallpaper preference from a persisted
 * entry that may be null.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.model.PersonaEntry
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.retryPostPersistenceCleanup

internal class CleanupWallpaperPersisted(
    private val media: CharacterMediaDraft,
    private val persisted: PersonaEntry?,
    private val wallpaperChosen: MutableState<Boolean>,
) {
    suspend operator fun invoke(): Boolean {
        if (!retryPostPersistenceCleanup(media)) return false
        // Reached only after successful cleanup; a null persisted entry passes a null file name.
        return applyWallpaperPreference(wallpaperChosen, persisted?.wallpaperFileName)
    }
}
