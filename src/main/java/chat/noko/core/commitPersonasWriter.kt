package chat.noko.core

import chat.noko.model.PersonaEntry

/**
 * Пишет список записей целиком в зашифрованном виде через writeEncryptedPersonas.
 */
internal fun commitPersonasWriter(entries: List<PersonaEntry>): EntryWriteResult =
    SettingsManager.writeEncryptedPersonas(entries)
