package chat.noko.ui.components

import kotlinx.serialization.Serializable

/** Load lifecycle for a character editor draft. */
@Serializable
enum class CharacterDraftLoadState {
    /**
     * Serializable so the state can be saved and restored with the editor.
     */
    LOADING,
    READY,
    ERROR,
}
