package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.CustomModifier
import chat.noko.ui.components.AvatarCropFlow
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CustomModifierFlow
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolling body of the persona editor: profile card, error text and the save button.
@Composable
private fun PersonaSimpleEditBody(
    media: CharacterMediaDraft,
    busy: MutableState<Boolean>,
    name: MutableState<String>,
    haptics: NokoHaptics,
    error: MutableState<String>,
    scope: CoroutineScope,
    baseline: PersistedEditorBaseline,
    description: MutableState<String>,
    onBack: () -> Unit,
    genericError: String,
    draftId: String,
    cropFlow: AvatarCropFlow,
    padding: PaddingValues,
) {
    val bottomInset = LocalNokoBottomBarInset.current
    // The top padding sits outside the scroll, while the bottom padding and the bar inset sit
    // inside it, so the last content can scroll clear of the bottom bar.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(top = padding.calculateTopPadding())
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .padding(bottom = padding.calculateBottomPadding() + bottomInset),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NokoSectionCard {
            PersonaSimpleEditCardContent(media, busy, haptics, cropFlow, name, description, this)
        }
        NokoErrorText(PersonaSimpleEditError(error))

        // Saving stays off while the name is blank, while a save is in flight, or while media is
        // still RESTORING.
        val saveEnabled =
            PersonaSimpleEditName(name).isNotBlank()
                && !PersonaSimpleEditBusy(busy)
                && media.phase != MediaDraftPhase.RESTORING
        // Remembered on every input it reads, so the click lambda is rebuilt when any of them
        // changes and never saves with stale state.
        val onSaveClick =
            remember(
                busy,
                name,
                media,
                haptics,
                error,
                scope,
                baseline,
                description,
                onBack,
                genericError,
                draftId,
            ) {
                {
                    PersonaSimpleEditOnClick(
                        media = media,
                        haptics = haptics,
                        scope = scope,
                        busy = busy,
                        name = name,
                        error = error,
                        baseline = baseline,
                        description = description,
                        onBack = onBack,
                        genericError = genericError,
                        draftId = draftId,
                    )
                }
            }
        Button(
            onClick = onSaveClick,
            enabled = saveEnabled,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            PersonaSimpleEditButtonLabel(busy, this)
        }
    }
}

private fun CharacterEditWizardGalleryEdit(draft: CharacterDraft, modifierFlow: CustomModifierFlow, it: Int) {
    modifierFlow.launchEdit(it, draft.customModifiers[it])
}

private fun CharacterEditWizardGalleryRemove(
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    scope: CoroutineScope,
    genericError: String,
    error: MutableState<String>,
    idx: Int,
) {
    // The entry leaves the draft first; its id then drops it from the media draft before deletions
    // are committed.
    val removed = draft.gallery.removeAt(idx)
    media.removeGallery(removed.id)
    // Committing runs asynchronously; a metadata failure only sets the generic error and does not
    // put the entry back.
    scope.launch {
        media.commitGalleryDeletions(
            onMetadataFailed = { error.value = genericError },
        )
    }
}

// Hands the current back request to the host while the route is visible.
private fun DisposableEffectScope.CharacterEditWizardBackHandler(
    routeVisible: Boolean,
    registerBackHandler: ((() -> Unit) -> Unit)?,
    currentRequestBack: State<() -> Unit>,
): DisposableEffectResult {
    // The host only receives a handler while the route is visible; a null registerBackHandler
    // means there is no host to notify.
    if (routeVisible && registerBackHandler != null) {
        // The lambda reads currentRequestBack.value at invoke time, so the host always calls the
        // latest back request without re-registering.
        registerBackHandler { currentRequestBack.value.invoke() }
    }
    // Disposal replaces the handler with a no-op rather than null, so the host keeps a callable
    // that does nothing once this route leaves.
    return onDispose { registerBackHandler?.invoke { } }
}

private fun CharacterEditWizardSaveModifier(draft: CharacterDraft, editingModifier: Int?, modifier: CustomModifier) {
    // A null index means a new modifier is appended; otherwise the one at that index is replaced
    // in place.
    val index = editingModifier
    if (index == null) {
        draft.customModifiers.add(modifier)
    } else {
        draft.customModifiers[index] = modifier
    }
}

private fun CharacterEditWizardRemoveModifier(draft: CharacterDraft, index: Int) {
    draft.customModifiers.removeAt(index)
}
