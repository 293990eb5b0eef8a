/*
 * Keeps an editor's persisted persona entry in two observable stages. metadataPersisted stores a
 * pending entry. finalizePersistedEntry then takes whichever entry persistedEntry yields (pending,
 * else current), resets the media draft and editor state from it, makes it current and clears
 * pending. snapshot and the snapshot constructor save and restore both values.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import chat.noko.model.PersonaEntry
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.toMediaDraftSnapshot

internal class PersistedEditorBaseline(
    snapshot: PersistedEditorBaselineSnapshot,
) {
    var current by mutableStateOf(snapshot.current)
        private set

    var pending by mutableStateOf(snapshot.pending)
        private set

    constructor(initial: PersonaEntry?) : this(PersistedEditorBaselineSnapshot(initial))

    fun snapshot(): PersistedEditorBaselineSnapshot = PersistedEditorBaselineSnapshot(
        current = current,
        pending = pending,
    )

    fun metadataPersisted(entry: PersonaEntry) {
        pending = entry
    }

    fun finalizePersistedEntry(
        media: CharacterMediaDraft,
        resetEditorState: (PersonaEntry) -> Unit,
    ) {
        // Throws IllegalStateException when neither pending nor current has been set.
        val entry = checkNotNull(persistedEntry)
        media.resetAfterSuccessfulPersistence(entry.toMediaDraftSnapshot())
        current = entry
        pending = null
        resetEditorState(entry)
    }

    val persistedEntry: PersonaEntry?
        get() = pending ?: current
}
