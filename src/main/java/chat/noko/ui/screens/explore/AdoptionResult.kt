package chat.noko.ui.screens.explore

import kotlinx.serialization.Serializable

/**
 * Outcome of adopting an Explore card.
 *
 * - [gotWallpaper] — whether a wallpaper was applied.
 * - [cleanupFailed] — whether cleaning up afterwards failed.
 */
@Serializable
internal data class AdoptionResult(
    val gotWallpaper: Boolean,
    val cleanupFailed: Boolean,
)
