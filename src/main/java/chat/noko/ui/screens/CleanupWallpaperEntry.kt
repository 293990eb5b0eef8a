/*
 * Runs post-persistence media cleanup, then applies the wallpaper preference from the saved
 * entry's wallpaper file name.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState

import chat.noko.model.PersonaEntry
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.retryPostPersistenceCleanup

internal class CleanupWallpaperEntry(
    private val media: CharacterMediaDraft,
    private val entry: PersonaEntry,
    private val wallpaperChosen: MutableState<Boolean>,
) {
    suspend operator fun invoke(): Boolean {
        // Returns false on failed cleanup, leaving the wallpaper preference untouched.
        if (!retryPostPersistenceCleanup(media)) return false
        return applyWallpaperPreference(wallpaperChosen, entry.wallpaperFileName)
    }
}
