package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the stored character picker sort value onto one of the three
 * sort modes ("recent_chat", "most_used", "recently_added"). A missing
 * value or anything that isn't a known mode falls back to "recent_chat".
 */
class CharacterPickerSortFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * One emission per upstream preferences snapshot, even when only an unrelated key changed, so
     * consecutive identical modes can reach the collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs ->
            val raw = prefs[SettingsManager.CHARACTER_PICKER_SORT] ?: "recent_chat"
            // Matching is exact and case-sensitive: "Most_Used" or a value with whitespace falls
            // through to "recent_chat", as does any mode not listed here.
            collector.emit(
                when (raw) {
                    "most_used" -> "most_used"
                    "recently_added" -> "recently_added"
                    else -> "recent_chat"
                }
            )
        }
    }
}
