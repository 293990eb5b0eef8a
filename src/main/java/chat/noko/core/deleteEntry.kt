/*
 * Deletes every persona entry with the given id under personasMutex, then commits the rest.
 */
package chat.noko.core

import kotlinx.coroutines.sync.withLock

/** Удалить одну запись по id. */
internal suspend fun deleteEntry(id: String): EntryWriteResult =
    SettingsManager.personasMutex.withLock {
        // An unknown id still commits the unchanged list.
        val kept = SettingsManager._personasFlow.value.filterNot { it.id == id }
        SettingsManager.commitPersonas(kept)
    }
