package chat.noko.ui.util

import chat.noko.core.platform.NokoConfig
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Debug-only override for the Home suggestion. [force] does nothing outside debug builds.
 */
object HomeSuggestionDebug {
    /**
     * Null means no override; readers observe this flow and fall back to the normal suggestion.
     */
    val forced = MutableStateFlow<HomeSuggestion?>(null)

    fun force(suggestion: HomeSuggestion?) {
        // Outside debug builds the call is ignored, so the value stays null.
        if (!NokoConfig.isDebug) return
        forced.value = suggestion
    }
}
