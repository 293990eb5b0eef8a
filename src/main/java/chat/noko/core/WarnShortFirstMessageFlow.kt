package chat.noko.core

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * "Warn before sending a short first message" toggle. Defaults to on
 * when nothing is stored.
 */
class WarnShortFirstMessageFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * A change to any other preference re-emits the same value, since nothing here drops repeats.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An absent key reads as true, so only an explicit false turns the warning off.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsManager.WARN_SHORT_FIRST_MESSAGE] ?: true)
        }
    }
}
