package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.AvatarStorage
import chat.noko.core.StagedAsset
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.action_done
import chat.noko.shared.resources.chat_settings_character_description
import chat.noko.shared.resources.chat_settings_character_name
import chat.noko.shared.resources.error_generic
import chat.noko.shared.resources.persona_edit_title_edit_persona
import chat.noko.shared.resources.persona_edit_title_new_persona
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.DiscardChangesGuardDialog
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.components.rememberCharacterMediaDraft
import chat.noko.ui.components.rememberDiscardChangesGuardState
import chat.noko.ui.components.retryPendingDiscards
import chat.noko.ui.components.toMediaDraftSnapshot
import chat.noko.ui.platform.rememberNokoHaptics
import java.util.concurrent.CancellationException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalMaterial3ExpressiveApi::class, ExperimentalUuidApi::class)
@Composable
private fun PersonaSimpleEdit(editId: String?, onBack: () -> Unit) {
    // Nothing below runs until the entry lookup for editId has resolved; until then only a loading
    // indicator is shown, so the draft state is never seeded from an entry that has not loaded
    // yet.
    val (existing, resolved) = rememberInitialEntry(editId)
    if (!resolved) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingIndicator() }
        return
    }

    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val genericError = stringResource(Res.string.error_generic)
    // The draft id survives recreation and is keyed on editId. A new persona keeps the same random
    // id across configuration changes, so staged avatar files named for it stay attached to this
    // draft.
    val draftId = rememberSaveable(editId) { existing?.id ?: Uuid.random().toString() }
    val baseline = rememberPersistedEditorBaseline(draftId, existing)
    var name by remember(draftId) { mutableStateOf(baseline.current?.name.orEmpty()) }
    var description by remember(draftId) {
        mutableStateOf(baseline.current?.description.orEmpty())
    }
    val media = rememberCharacterMediaDraft(
        key = draftId,
        persisted = baseline.persistedEntry?.toMediaDraftSnapshot()
            ?: CharacterMediaDraftSnapshot(),
    )
    var busy by remember(draftId) { mutableStateOf(false) }
    var error by remember(draftId) { mutableStateOf<String?>(null) }

    // Bring the media draft in line with the staged files that still exist on disk.
    LaunchedEffect(draftId) {
        // Stages from both before and after persistence are gathered, duplicates dropped, and any
        // whose file is gone from disk filtered out, so reconcile only keeps staged file names
        // that can still be used.
        val staged = (media.allUnpersistedStages() + media.postPersistenceStages).distinct()
            .filter { AvatarStorage.stagedExists(it) }
            .map(StagedAsset::fileName)
            .toSet()
        // When there is no persisted entry or it has no avatar, the live set is empty rather than
        // null.
        val persisted = baseline.persistedEntry?.avatarFileName?.let(::setOf).orEmpty()
        media.reconcile(liveFileNames = persisted, stagedFileNames = staged)
    }

    val cropFlow = rememberAvatarCropFlow { rawBytes ->
        try {
            val stagedAsset = AvatarStorage.stageAvatar(rawBytes, draftId)
            media.replaceAvatar(stagedAsset)
            // The new avatar has already replaced the draft's one; a false result here only means
            // older stages could not be discarded yet, which is reported without undoing the
            // replacement.
            if (!retryPendingDiscards(media)) {
                error = genericError
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the crop coroutine still cancels; every other failure,
            // including a failed staging, only sets the generic error.
            if (e is CancellationException) throw e
            error = genericError
        }
    }
    val discardGuard = rememberDiscardChangesGuardState()
    val dirty = personaEditorIsDirty(
        persisted = baseline.current,
        name = name,
        description = description,
        snapshot = media.snapshot(),
    )

    suspend fun discardChanges(): Boolean {
        val current = baseline.current
        name = current?.name.orEmpty()
        description = current?.description.orEmpty()
        error = null
        // Text fields and the error are reset to the baseline before the exit finishes, so the
        // dirty check sees a clean editor if the exit fails and the screen stays open.
        return finishPersistedEditorExit(baseline, media, { discardAllCharacterMediaDrafts(media) })
    }

    fun requestBack() {
        // While a save or exit is running, back presses are ignored so two exits cannot overlap.
        if (busy) return
        discardGuard.discardIfDirtyOrRun(dirty) {
            scope.launch {
                busy = true
                val finished =
                    try {
                        // Any non-cancellation failure counts as not finished; the screen stays
                        // open with the generic error instead of navigating away.
                        finishPersistedEditorExit(baseline, media, ::discardChanges)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (_: Exception) {
                        false
                    }
                busy = false
                if (finished) {
                    onBack()
                } else {
                    error = genericError
                }
            }
        }
    }

    // The back handler is always enabled so every system back goes through the dirty guard and
    // media cleanup.
    PaneBackHandler(true, onBack = ::requestBack)
    val isNew = editId == null
    val title = stringResource(
        if (isNew) {
            Res.string.persona_edit_title_new_persona
        } else {
            Res.string.persona_edit_title_edit_persona
        },
    )
    // While the crop overlay is open it takes the place of the editor.
    if (cropFlow.Overlay()) return

    NokoScreenScaffold(
        title = title,
        onBack = ::requestBack,
        actions = {
            TextButton(
                enabled = !busy,
                onClick = {
                    scope.launch {
                        // This check repeats the button's enabled flag inside the coroutine,
                        // because a second click can be dispatched before recomposition disables
                        // the button.
                        if (busy) return@launch
                        error = null
                        busy = true
                        // The persisted entry is captured before saving so the unchanged check and
                        // the persist call compare against the same baseline even if it is
                        // refreshed meanwhile.
                        val baseEntry = baseline.persistedEntry
                        val saved =
                            try {
                                finishPersistedEditorSaveChecked(
                                    baseline = baseline,
                                    media = media,
                                    hasFreshBaseline = true,
                                    save = {
                                        val editedDescription = description
                                        val edited =
                                            Persona(
                                                name = name,
                                                description = editedDescription,
                                            ).toEntry(
                                                existing = baseEntry,
                                                at = Clock.System.now(),
                                            )
                                        if (edited == baseEntry) {
                                            // When the rebuilt entry equals the baseline nothing
                                            // is written; only crop and staged files are
                                            // discarded, and the save counts as successful.
                                            media.discardCropAndStages()
                                            true
                                        } else {
                                            persistEditedPersona(
                                                entry = edited,
                                                existing = baseEntry,
                                                clearAvatar = false,
                                            )
                                        }
                                    },
                                )
                            } catch (c: CancellationException) {
                                throw c
                            } catch (e: Exception) {
                                false
                            }
                        // busy is cleared on success, failure and the false path alike;
                        // cancellation skips this line.
                        busy = false
                        if (saved) {
                            onBack()
                        } else {
                            error = genericError
                        }
                    }
                },
            ) { Text(stringResource(Res.string.action_done)) }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().imePadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(16.dp),
            ) {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                        AvatarPicker(
                            displayName = name,
                            pendingAvatar = media.pendingAvatar,
                            avatarFileName = media.showCurrentAvatar
                                .takeIf { it }
                                ?.let { baseline.persistedEntry?.avatarFileName },
                            kind = CharacterKind.User,
                            size = 132.dp,
                            enabled = !busy,
                            onChange = { data ->
                                scope.launch { cropFlow.pickFromGallery(data) }
                            },
                            onRemove = if (media.hasAvatar) {
                                {
                                    scope.launch {
                                        val discarded =
                                            withContext(AppDispatchers.io) {
                                                // Discarding touches storage, so it runs on the io
                                                // dispatcher; the error state is then written back
                                                // on the ui dispatcher.
                                                discardPersonaAvatar(
                                                    entry = baseline.persistedEntry,
                                                    draft = media,
                                                )
                                            }
                                        if (discarded) {
                                            withContext(AppDispatchers.ui) { error = null }
                                        } else {
                                            withContext(AppDispatchers.ui) {
                                                error = genericError
                                            }
                                        }
                                    }
                                }
                            } else {
                                // With no avatar, the remove action is null so the picker offers
                                // no removal.
                                null
                            },
                            onTakePhoto = { data -> scope.launch { cropFlow.startFromCamera(data) } },
                        )
                    }
                }
                item { OutlinedTextField(value = name, onValueChange = { name = it }, label = {
                    Text(stringResource(Res.string.chat_settings_character_name))
                }, singleLine = true, modifier = Modifier.fillMaxWidth()) }
                item { OutlinedTextField(value = description, onValueChange = { description = it }, label = {
                    Text(stringResource(Res.string.chat_settings_character_description))
                }, minLines = 4, modifier = Modifier.fillMaxWidth()) }
            }
        }
    }
    // The dialog is placed after the scaffold so it draws above the editor; it uses the same
    // discardChanges reset and is disabled while busy.
    DiscardChangesGuardDialog(discardGuard, busy, ::discardChanges, onBack)
}
