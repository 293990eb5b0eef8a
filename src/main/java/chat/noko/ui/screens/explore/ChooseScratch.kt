/*
 * Starts character creation from nothing by passing blank character and media snapshots, plus the
 * screen's shared state holders, to acceptSource.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState

import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.MediaDraftPhase

/**
 * The media snapshot begins in the EDITING phase. The generation values and all state holders pass
 * through to acceptSource unchanged. The trailing null, null, false and empty list fill
 * acceptSource's remaining parameters, whose meaning is set there.
 */
internal suspend fun chooseScratch(
    generation: Int,
    sourceGeneration: ExploreSourceGeneration,
    genericError: String,
    media: CharacterMediaDraft,
    importError: MutableState<String?>,
    draft: CharacterDraft,
    masterBytes: MutableState<ByteArray?>,
    wallpaperBytes: MutableState<ByteArray?>,
    fromLocal: MutableState<Boolean>,
    step: MutableState<Int>,
    pickerOpen: MutableState<Boolean>,
    sourceChosen: MutableState<Boolean>
) {
    // Starts from an empty character and an empty media draft.
    acceptSource(
        sourceGeneration,
        genericError,
        media,
        importError,
        draft,
        masterBytes,
        wallpaperBytes,
        fromLocal,
        step,
        pickerOpen,
        sourceChosen,
        generation,
        CharacterDraftSnapshot(),
        CharacterMediaDraftSnapshot(phase = MediaDraftPhase.EDITING),
        null,
        null,
        false,
        emptyList()
    )
}
