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
import chat.noko.core.AvatarStorage
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_save
import chat.noko.ui.components.AvatarCropFlow
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterSection
import chat.noko.ui.components.CharacterSectionBody
import chat.noko.ui.components.CustomModifierFlow
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.fileName
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun ColumnScope.characterSectionContent(
    current: CharacterSection,
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    draftId: String,
    wallpaperChosen: MutableState<Boolean>,
    error: MutableState<String?>,
    genericError: String,
    scope: CoroutineScope,
    modifierFlow: CustomModifierFlow,
    haptics: NokoHaptics,
    galleryPicker: FilePicker,
) {
    val section = current
    // Paths are set only when the draft holds a file for that slot. Otherwise they stay null and
    // no storage lookup is made.
    val avatarPath =
        media.avatar?.fileName()?.let { AvatarStorage.getPath(it).toString() }
    val wallpaperPath =
        media.wallpaper?.fileName()?.let { AvatarStorage.getPath(it).toString() }
    CharacterSectionBody(
        section = section,
        draft = draft,
        avatarPath = avatarPath,
        wallpaperPath = wallpaperPath,
        onPickWallpaper =
            remember(draftId, media, wallpaperChosen, error, genericError) {
                wallpaperPickAction(
                    draftId = draftId,
                    media = media,
                    genericError = genericError,
                    wallpaperChosen = wallpaperChosen,
                    error = error,
                )
            },
        onRemoveWallpaper =
            remember(media, draftId, scope, error, genericError) {
                {
                    // The local draft drops the wallpaper first, so the UI updates at once. The
                    // remote removal then runs in the coroutine scope and reports any failure
                    // through error.
                    media.removeWallpaper(draftId)
                    scope.launch {
                        removeWallpaperRemotely(
                            media = media,
                            genericError = genericError,
                            error = error,
                        )
                    }
                }
            },
        onCustomModifierSelected =
            remember(modifierFlow, draft) {
                { index: Int -> onCustomModifierSelected(modifierFlow, draft, index) }
            },
        onAddCustomModifier =
            remember(haptics, modifierFlow, draft) {
                {
                    // The haptic tap fires before the flow starts. The flow receives the current
                    // custom modifiers so it knows what the draft already holds.
                    haptics.tap()
                    modifierFlow.launchNew(draft.customModifiers)
                }
            },
        onPickGalleryImage =
            remember(haptics, scope, galleryPicker, media, draft, error, genericError) {
                {
                    haptics.tap()
                    // Picking from the gallery suspends, so it runs in the scope rather than on
                    // the click. A failure is written to error, with genericError as the fallback
                    // text.
                    scope.launch {
                        pickGalleryImageRemotely(
                            picker = galleryPicker,
                            media = media,
                            draft = draft,
                            genericError = genericError,
                            error = error,
                        )
                    }
                }
            },
        onMediaSlotSelected =
            remember(draft, media, scope, error, genericError) {
                { index: Int -> onMediaSlotSelected(draft, media, scope, genericError, error, index) }
            },
    )
}

@Composable
private fun RowScope.saveButton(
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    haptics: NokoHaptics,
    baseline: PersistedEditorBaseline?,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    wallpaperChosen: MutableState<Boolean>,
    draftStore: CharacterAuthoringDraftStore,
    draftId: String,
    initialAuthoringDraft: CharacterAuthoringDraft,
    onBack: () -> Unit,
    genericError: String,
) {
    // The click handler is rebuilt whenever any input to saveDraftAction changes. This keeps the
    // lambda from holding on to an old draft, baseline or callback.
    val onClick =
        remember(
            busy,
            draft,
            media,
            haptics,
            baseline,
            error,
            scope,
            wallpaperChosen,
            draftStore,
            draftId,
            initialAuthoringDraft,
            onBack,
            genericError,
        ) {
            saveDraftAction(
                draft = draft,
                media = media,
                haptics = haptics,
                baseline = baseline,
                scope = scope,
                busy = busy,
                error = error,
                draftStore = draftStore,
                draftId = draftId,
                onBack = onBack,
                genericError = genericError,
                wallpaperChosen = wallpaperChosen,
                initialAuthoringDraft = initialAuthoringDraft,
            )
        }
    IconButton(
        onClick = onClick,
        enabled = draft.canSave && !busy.value && media.phase != MediaDraftPhase.RESTORING,
    ) {
        // While saving, the button shows a loading indicator instead of the check icon. It is
        // disabled through busy at the same time.
        if (busy.value) {
            LoadingIndicator()
        } else {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = stringResource(Res.string.common_save),
            )
        }
    }
}

// Ignored while saving or while the media draft is not editable.
private fun launchAvatarCrop(
    media: CharacterMediaDraft,
    haptics: NokoHaptics,
    avatarCropFlow: AvatarCropFlow,
    busy: MutableState<Boolean>,
) {
    // The avatar crop opens only while the media draft is EDITING. It stays closed while restoring
    // or in any other phase, and while a save is busy, so the picked image cannot race a save or
    // restore.
    if (busy.value || media.phase != MediaDraftPhase.EDITING) return
    haptics.tap()
    avatarCropFlow.launchPick()
}

private fun onSectionClicked(
    openSection: MutableState<CharacterSection>,
    section: CharacterSection,
) {
    // Opening a section replaces the current one, so only one section is open at a time.
    openSection.value = section
}

@Composable
private fun RowScope.saveButtonLabel(busy: MutableState<Boolean>) {
    if (busy.value) {
        LoadingIndicator()
    } else {
        Text(text = stringResource(Res.string.common_save))
    }
}
