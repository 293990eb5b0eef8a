package chat.noko.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_save
import chat.noko.ui.components.AvatarCropFlow
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.PersonaFormFields
import chat.noko.ui.components.fileName
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ColumnScope.personaFields(
    media: CharacterMediaDraft,
    busyState: MutableState<Boolean>,
    haptics: NokoHaptics,
    cropFlow: AvatarCropFlow,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
) {
    // The form is fixed to the PERSONA type; avatarDescriptor is null when the draft has no
    // avatar.
    PersonaFormFields(
        type = PersonaType.PERSONA,
        avatarDescriptor = media.avatar?.fileName(),
        onAvatarClick = remember(busyState, media, haptics, cropFlow) {
            {
                // The picker opens only while the draft is editable and no save is running
                if (!busyState.value && media.phase == MediaDraftPhase.EDITING) {
                    // The haptic tap fires only when the picker will actually open, so a blocked
                    // tap gives no feedback.
                    haptics.tap()
                    cropFlow.launchPick()
                }
            }
        },
        name = readName(nameState),
        onNameChange = remember(nameState) { { value: String -> writeName(nameState, value) } },
        description = readDescription(descriptionState),
        onDescriptionChange = remember(descriptionState) { { value: String -> writeDescription(descriptionState, value) } },
    )
}

@Composable
private fun saveLabel(busyState: MutableState<Boolean>) {
    // While a save runs, the label is replaced by a loading indicator, so the busy state shows
    // without a separate flag.
    if (isBusy(busyState)) {
        LoadingIndicator()
    } else {
        Text(text = stringResource(Res.string.common_save))
    }
}

@Composable
private fun saveIcon(busyState: MutableState<Boolean>) {
    // This mirrors saveLabel: the check icon and its save description are swapped for a loading
    // indicator while busy.
    if (isBusy(busyState)) {
        LoadingIndicator()
    } else {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = stringResource(Res.string.common_save),
        )
    }
}

/**
 * The context parameters carry everything personaSaveAction needs, so the caller supplies them
 * once rather than as arguments here.
 */
@Composable
context(media: CharacterMediaDraft, haptics: NokoHaptics,
    scope: CoroutineScope, nameState: MutableState<String>,
    errorState: MutableState<String?>, baseline: PersistedEditorBaseline,
    onBack: () -> Unit, genericError: String, draftId: String?, descriptionState: MutableState<String>,
) private fun RowScope.saveAction(
    busyState: MutableState<Boolean>,
) {
    // The click lambda is remembered against every value it captures, so a change to any of them
    // rebuilds it instead of saving with stale state.
    IconButton(
        onClick = remember(
            busyState, nameState, media, haptics, errorState, scope, baseline, descriptionState, onBack, genericError, draftId,
        ) {
            {
                personaSaveAction(
                    media, haptics, scope, busyState, nameState, errorState, baseline, onBack, genericError, draftId,
                    descriptionState,
                )
            }
        },
        // Saving needs a name, no save already running and media that is not being restored
        enabled = readName(nameState).isNotBlank() && !isBusy(busyState) && media.phase != MediaDraftPhase.RESTORING,
        content = { saveIcon(busyState) },
    )
}
