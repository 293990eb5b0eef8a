package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.AvatarCropFlow
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterHub
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterSection
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.fileName
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope

/**
 * Hosts the character edit hub with a back action, top-bar actions and a save button, all sharing
 * the same busy and error state.
 */
@Composable
private fun CharacterEditWizardScaffold(
    title: String,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    baseline: PersistedEditorBaseline,
    store: CharacterAuthoringDraftStore,
    draftId: String,
    persistedDraft: CharacterAuthoringDraft,
    wallpaperChosen: MutableState<Boolean>,
    onBack: () -> Unit,
    error: MutableState<String>,
    genericError: String,
    haptics: NokoHaptics,
    cropFlow: AvatarCropFlow,
    openSection: MutableState<CharacterSection>,
) {
    NokoScreenScaffold(
        title = title,
        onBack = remember(scope, busy, onBack, genericError, draft, media, baseline, store, draftId, persistedDraft, wallpaperChosen, error) {
            {
                characterEditWizardNavigation(scope, busy, onBack, genericError, draft, media, baseline, store, draftId, persistedDraft, wallpaperChosen, error)
            }
        },
        actions = {
            characterEditWizardTopBar(busy, draft, media, haptics, baseline, error, scope, wallpaperChosen, store, draftId, persistedDraft, onBack, genericError, this)
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = padding.calculateTopPadding())
                .padding(16.dp)
                // Keeps the last item clear of the bottom bar.
                .padding(bottom = padding.calculateBottomPadding() + LocalNokoBottomBarInset.current),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            CharacterHub(
                draft = draft,
                hasWallpaper = media.wallpaper != null,
                avatarFileName = media.avatar?.fileName(),
                avatarBytes = null,
                onMediaAction = remember(busy, media, haptics, cropFlow) {
                    {
                        characterMediaAction(media, haptics, cropFlow, busy)
                    }
                },
                onSectionSelected = remember(openSection) { { characterSectionSelected(openSection, it) } },
            )
            NokoErrorText(
                text = error.value,
            )
            // Saving needs a savable draft, no job already running through busy, and media that is
            // not still restoring. Pressing during a restore could save before the media draft is
            // filled in.
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = draft.canSave && !busy.value && media.phase != MediaDraftPhase.RESTORING,
                onClick = remember(busy, draft, media, haptics, baseline, error, scope, wallpaperChosen, store, draftId, persistedDraft, onBack, genericError) {
                    {
                        characterEditWizardSave(draft, media, haptics, baseline, scope, busy, error, store, draftId, onBack, genericError, wallpaperChosen, persistedDraft)
                    }
                },
            ) {
                characterSaveButtonContent(busy, this)
            }
        }
    }
}

// Restores the persona fields from a loaded entry.
private fun personaSimpleEditDiscardToEntry(
    name: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
    entry: PersonaEntry,
) {
    name.value = entry.name
    description.value = entry.description
    // Clearing the error drops any message left from the edits being thrown away.
    error.value = null
}

// Restores the persona fields from the initial entry, or clears them when there is none.
private fun personaSimpleEditDiscardToInitial(
    initial: PersonaEntry?,
    name: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
) {
    // With no initial entry both fields become empty, which clears the form rather than keeping
    // the user's text.
    name.value = initial?.name ?: ""
    description.value = initial?.description ?: ""
    // The error is cleared here as well, so both discard paths leave no message behind.
    error.value = null
}
