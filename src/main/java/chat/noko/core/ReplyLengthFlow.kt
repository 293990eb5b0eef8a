package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the stored reply length value onto one of the three recognised
 * bands (`auto`, `short`, `long`). A missing value or anything that isn't
 * a known band falls back to `auto`.
 */
class ReplyLengthFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each emission of the upstream preferences produces exactly one band, so a write to any other
     * key re-emits the current band unchanged; callers wanting only real changes must filter
     * duplicates.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs ->
            val raw = prefs[SettingsManager.REPLY_LENGTH] ?: "auto"
            // The when re-emits literals rather than raw, so an unknown stored string like
            // "medium" becomes "auto".
            collector.emit(
                when (raw) {
                    "short" -> "short"
                    "long" -> "long"
                    else -> "auto"
                }
            )
        }
    }
}
