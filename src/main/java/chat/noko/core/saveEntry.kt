/*
 * Adds an entry under personasMutex, replacing any entry with the same id.
 */
package chat.noko.core

import chat.noko.model.PersonaEntry
import kotlinx.coroutines.sync.withLock

/** Добавить или обновить запись. */
internal suspend fun saveEntry(entry: PersonaEntry): EntryWriteResult =
    SettingsManager.personasMutex.withLock {
        val kept = SettingsManager._personasFlow.value.filterNot { it.id == entry.id }
        // An updated entry moves to the end of the list.
        SettingsManager.commitPersonas(kept + entry)
    }
