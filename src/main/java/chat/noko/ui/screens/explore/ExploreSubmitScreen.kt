/*
 * Drives the screen that publishes a character to Explore, from picking a source through editing
 * to a finished submission. A source button takes a fresh token from the generation counter and
 * runs a helper that fills the draft, image bytes and flags, then sets sourceChosen so the editor
 * appears. Publish freezes the draft into a snapshot, marks the phase PUBLISHING and hands the
 * state holders to exploreSubmit. Only a REMOTE_SUCCEEDED result goes on to the local copy, a
 * retry of pending media discards and a built outcome, and then the phase becomes COMPLETED. A
 * phase-keyed effect hands that outcome to onSubmitted once. The phase, snapshot, outcome,
 * delivered flag and media draft id are saveable, so a publish interrupted by recreation can still
 * be settled on return.
 */
package chat.noko.ui.screens.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.noko.core.EntryWriteResult
import chat.noko.core.SettingsManager
import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText
import chat.noko.model.ExploreTagCategory
import chat.noko.model.ORIGIN_LOCAL
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_discard
import chat.noko.shared.resources.common_keep_editing
import chat.noko.shared.resources.error_generic
import chat.noko.shared.resources.explore_err_signin
import chat.noko.shared.resources.explore_submit_avatar
import chat.noko.shared.resources.explore_submit_discard_title
import chat.noko.shared.resources.explore_submit_field_description
import chat.noko.shared.resources.explore_submit_field_example
import chat.noko.shared.resources.explore_submit_field_greeting
import chat.noko.shared.resources.explore_submit_field_name
import chat.noko.shared.resources.explore_submit_field_personality
import chat.noko.shared.resources.explore_submit_field_scenario
import chat.noko.shared.resources.explore_submit_field_tagline
import chat.noko.shared.resources.explore_submit_image_chosen
import chat.noko.shared.resources.explore_submit_publish
import chat.noko.shared.resources.explore_submit_save_locally
import chat.noko.shared.resources.explore_submit_source_file
import chat.noko.shared.resources.explore_submit_source_mine
import chat.noko.shared.resources.explore_submit_source_scratch
import chat.noko.shared.resources.explore_submit_tags
import chat.noko.shared.resources.explore_submit_title
import chat.noko.shared.resources.explore_submit_wallpaper
import chat.noko.shared.resources.import_unrecognized
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterGalleryEditor
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.ModifierRulesEditor
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.fileName
import chat.noko.ui.components.rememberCharacterMediaDraft
import chat.noko.ui.components.retryPendingDiscards
import chat.noko.ui.platform.rememberFilePicker
import chat.noko.ui.platform.resizeImageBytes

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Most tags one submission may carry. */
private const val SUBMIT_MAX_TAGS = 5

/**
 * Stores the phase by its enum name. Restoring goes through valueOf, which throws on a name the
 * enum lacks.
 */
private val submitPhaseSaver = Saver<SubmitPhase, String>(save = { it.name }, restore = { SubmitPhase.valueOf(it) })

/**
 * A null snapshot saves as null, so nothing is stored and the initial null is used again. Restore
 * is therefore only ever handed JSON that encodes a real snapshot.
 */
private val submissionSnapshotSaver = Saver<ExploreSubmissionSnapshot?, String>(
    save = { snapshot -> snapshot?.let { nokoJson.encodeToString(ExploreSubmissionSnapshot.serializer(), it) } },
    restore = { nokoJson.decodeFromString(ExploreSubmissionSnapshot.serializer(), it) },
)

/**
 * The outcome goes through the same JSON codec, so the result of a finished publish survives
 * recreation until it is delivered.
 */
private val submitOutcomeSaver = Saver<SubmitOutcome, String>(
    save = { nokoJson.encodeToString(SubmitOutcome.serializer(), it) },
    restore = { nokoJson.decodeFromString(SubmitOutcome.serializer(), it) },
)

/**
 * Publish a character to Explore: pick a source (scratch, one of the user's characters, or a
 * file), fill in the card, images, tags and modifier rules, then publish. Optionally a copy is
 * saved to the user's characters. Back is blocked while publishing; leaving with changes asks
 * first and discards the staged media.
 */
@OptIn(ExperimentalUuidApi::class)
@Composable
fun ExploreSubmitScreen(
    onBack: () -> Unit,
    onSubmitted: (SubmitOutcome) -> Unit,
) {
    // Obtained once per composition, so recompositions reuse the same client.
    val api = remember { ExploreApi.shared() }
    val scope = rememberCoroutineScope()
    val picker = rememberFilePicker()
    // These strings are resolved during composition because stringResource is composable. They
    // cannot be read later inside coroutines or click callbacks.
    val genericError = stringResource(Res.string.error_generic)
    val unrecognizedMsg = stringResource(Res.string.import_unrecognized)
    val signInRequired = stringResource(Res.string.explore_err_signin)

    // Every source choice calls begin() and passes that token along with the counter to its
    // helper. The helper can then compare the two to tell whether a newer choice has started
    // since.
    val sourceGeneration = remember { ExploreSourceGeneration() }
    // Only remembered, not saved: the text fields start empty again after recreation, even though
    // the phase and snapshot come back.
    val draft = remember { CharacterDraft(CharacterDraftSnapshot()) }
    // The media draft, the submit phase and the frozen submission are saved, so a publish cut off
    // while the shell is away (locked) can be settled when the screen comes back.
    val mediaDraftId = rememberSaveable { Uuid.random().toString() }
    // The id is saveable, so after recreation the media draft is rebuilt under the same id. Its
    // phase can then be RESTORING instead of the EDITING start given here.
    val media = rememberCharacterMediaDraft(mediaDraftId, CharacterMediaDraftSnapshot(phase = MediaDraftPhase.EDITING))
    // Publishing needs these avatar bytes; publish returns early and the button stays disabled
    // while this is null.
    val masterBytes = remember { mutableStateOf<ByteArray?>(null) }
    val wallpaperBytes = remember { mutableStateOf<ByteArray?>(null) }
    // True when the source is one of the user's own characters. The local-copy checkbox is then
    // hidden and the frozen snapshot never requests a copy.
    val fromLocal = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf(0) }
    // Set before a file pick starts and cleared after it returns, which keeps the file button
    // disabled in between.
    val pickerOpen = remember { mutableStateOf(false) }
    // Switches the body from the source buttons to the editor. It also gates the dirty check, so
    // leaving before any choice never asks for confirmation.
    val sourceChosen = remember { mutableStateOf(false) }
    val importError = remember { mutableStateOf<String?>(null) }
    var selectedTags by remember { mutableStateOf<List<String>>(emptyList()) }
    var saveLocally by remember { mutableStateOf(true) }
    val submitPhase = rememberSaveable(stateSaver = submitPhaseSaver) { mutableStateOf(SubmitPhase.EDITABLE) }
    // Plain remember on purpose: after recreation this is false even when the saved phase is
    // PUBLISHING. That is how the recovery effect learns that no running coroutine owns the
    // publish any more.
    val livePublishOwned = remember { mutableStateOf(false) }
    // An empty string means no error; anything blank stays hidden below the form.
    val errorState = remember { mutableStateOf("") }
    val submissionSnapshot = rememberSaveable(stateSaver = submissionSnapshotSaver) { mutableStateOf<ExploreSubmissionSnapshot?>(null) }
    var outcome by rememberSaveable(stateSaver = submitOutcomeSaver) { mutableStateOf(SubmitOutcome()) }
    // Saved together with the outcome, so a COMPLETED phase restored after recreation does not
    // call onSubmitted a second time.
    var delivered by rememberSaveable { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var choosingMine by remember { mutableStateOf(false) }

    // Null until the first fetch succeeds; the tag picker receives the null together with
    // taxonomyError.
    var taxonomy by remember { mutableStateOf<List<ExploreTagCategory>?>(null) }
    var taxonomyError by remember { mutableStateOf<String?>(null) }
    // Retry bumps this key, which cancels any running fetch and starts the effect below again.
    var taxonomyKey by remember { mutableIntStateOf(0) }
    LaunchedEffect(taxonomyKey) {
        // The old error is cleared first, so a retry does not keep showing the previous failure
        // while it runs.
        taxonomyError = null
        try {
            // A missing token is turned into an exception so that it takes the same error path as
            // a failed request.
            val token = AuthManager.ensureFreshAccess() ?: throw IllegalStateException("signed out")
            taxonomy = api.tags(token).categories
        } catch (t: Throwable) {
            // Cancellation is rethrown, so a retry or leaving the screen does not show up as a
            // fetch error.
            if (t is kotlin.coroutines.cancellation.CancellationException) throw t
            taxonomyError = authErrorText(t)
        }
    }

    // Back after an interruption: discards left pending are retried, and a publish that no live
    // attempt owns any more is settled with its local copy reported unsaved.
    LaunchedEffect(Unit) {
        checkPendingDiscards(media, genericError, importError)
        // The check gets three inputs: the saved phase, whether this instance launched the
        // publish, and whether the media draft is still restoring. The ownership flag is false
        // after recreation.
        if (shouldRecoverPublishing(submitPhase.value, livePublishOwned.value, media.phase == MediaDraftPhase.RESTORING)) {
            // The equality with true turns a missing snapshot into false, so the outcome then
            // reports that no local copy was requested.
            outcome = restoredPublishingOutcome(submissionSnapshot.value?.localCopyRequested == true, PendingDiscardCleaner(media))
            // Setting COMPLETED also triggers the delivery effect below.
            submitPhase.value = SubmitPhase.COMPLETED
        }
    }

    // The finished submission is reported once.
    LaunchedEffect(submitPhase.value) {
        // Runs on every phase change. The delivered flag lets only the first COMPLETED through.
        if (shouldDeliverSubmitCallback(submitPhase.value, delivered)) {
            // The flag is set before the callback, so a recomposition caused by the callback
            // cannot deliver the outcome twice.
            delivered = true
            onSubmitted(outcome)
        }
    }

    // Staged media must be discarded before navigating away. If that fails, the screen stays and
    // shows the generic error so the user can try again.
    fun leave() {
        scope.launch {
            if (discardPendingMedia(media)) onBack() else importError.value = genericError
        }
    }

    fun requestLeave() {
        // Back is ignored in whatever phases consumesSubmitBack reports.
        if (consumesSubmitBack(submitPhase.value)) return
        // The dirty flag is false until a source is chosen. After that it compares the draft, the
        // media, the image presence, the tags and the checkbox against their starting state.
        val dirty = sourceChosen.value && exploreSubmitIsDirty(
            draft.snapshot(), media.snapshot(), masterBytes.value != null, wallpaperBytes.value != null,
            selectedTags, saveLocally,
        )
        if (dirty) confirmDiscard = true else leave()
    }
    // Always enabled, so system back takes the same path as the toolbar arrow below.
    PaneBackHandler(enabled = true, onBack = ::requestLeave)

    // The guards here match the publish button's enabled condition. They are checked again because
    // the click can arrive after the state has changed.
    fun publish() {
        val master = masterBytes.value ?: return
        if (!canPublish(submitPhase.value) || draft.name.isBlank()) return
        // Everything that must survive an interruption is captured here. That includes the id of
        // the local copy, chosen now so a restored submission uses the same one. A source taken
        // from the user's own list never requests a copy.
        val frozen = ExploreSubmissionSnapshot(
            localCopyRequested = saveLocally && !fromLocal.value,
            localCopyId = Uuid.random().toString(),
            draft = draft.snapshot(),
            tags = selectedTags,
            galleryIds = draft.gallery.map { it.id },
        )
        // The snapshot is stored before the phase changes. Recovery after an interruption can then
        // read localCopyRequested from it.
        submissionSnapshot.value = frozen
        errorState.value = ""
        submitPhase.value = SubmitPhase.PUBLISHING
        livePublishOwned.value = true
        scope.launch {
            // exploreSubmit receives the phase, error, ownership and snapshot states and writes
            // the result into them. The lines below only read the phase it leaves behind.
            exploreSubmit(
                frozen, master, wallpaperBytes.value, signInRequired, api, media, submitPhase,
                livePublishOwned, errorState, submissionSnapshot,
            )
            // Any other phase ends here and keeps the phase and error that exploreSubmit set.
            if (submitPhase.value != SubmitPhase.REMOTE_SUCCEEDED) return@launch
            // The && short-circuits, so saveLocalCopy only runs when a copy was requested;
            // otherwise persisted is false.
            val persisted = frozen.localCopyRequested && saveLocalCopy(frozen, media)
            // Pending discards are retried whether or not a copy was written.
            val cleanupSucceeded = retryPendingDiscards(media)
            // For example, a requested copy whose write failed, with cleanup succeeding, gives
            // submitOutcome(true, false, true).
            outcome = submitOutcome(frozen.localCopyRequested, persisted, cleanupSucceeded)
            // The outcome is assigned before the phase, so the delivery effect reads the finished
            // outcome.
            submitPhase.value = SubmitPhase.COMPLETED
        }
    }

    NokoScreenScaffold(title = stringResource(Res.string.explore_submit_title), onBack = ::requestLeave) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Source and media errors are shown at the top in both the source view and the editor
            // view.
            importError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (!sourceChosen.value) {
                Button(
                    onClick = {
                        val generation = sourceGeneration.begin()
                        scope.launch {
                            chooseScratch(
                                generation, sourceGeneration, genericError, media, importError, draft,
                                masterBytes, wallpaperBytes, fromLocal, step, pickerOpen, sourceChosen,
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(Res.string.explore_submit_source_scratch)) }
                // Only toggles the list of the user's characters. Nothing is chosen until an entry
                // is tapped.
                OutlinedButton(onClick = { choosingMine = !choosingMine }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(Res.string.explore_submit_source_mine))
                }
                if (choosingMine) {
                    // Collected only while the list is open and shown as empty until the first
                    // value arrives.
                    val characters by SettingsManager.characters.collectAsState(initial = emptyList())
                    characters.forEach { entry ->
                        TextButton(onClick = {
                            val generation = sourceGeneration.begin()
                            scope.launch {
                                prefillExploreSubmit(
                                    entry, sourceGeneration, generation, genericError, media, importError, draft,
                                    masterBytes, wallpaperBytes, fromLocal, step, pickerOpen, sourceChosen,
                                )
                            }
                        }) { Text(entry.name) }
                    }
                }
                // pickerOpen is set synchronously inside the click, so the button is disabled
                // before a second tap can start another pick.
                OutlinedButton(
                    onClick = {
                        val generation = sourceGeneration.begin()
                        pickerOpen.value = true
                        scope.launch {
                            importFromFile(
                                picker, sourceGeneration, generation, unrecognizedMsg, genericError, importError,
                                media, draft, masterBytes, wallpaperBytes, fromLocal, step, pickerOpen, sourceChosen,
                            )
                            pickerOpen.value = false
                        }
                    },
                    enabled = !pickerOpen.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(Res.string.explore_submit_source_file)) }
            } else {

            // Outside the EDITABLE phase, the text fields, image buttons and checkbox render
            // disabled.
            val editable = submitPhase.value == SubmitPhase.EDITABLE
            SubmitField(stringResource(Res.string.explore_submit_field_name), draft.name, editable) { draft.name = it }
            SubmitField(stringResource(Res.string.explore_submit_field_tagline), draft.tagline, editable) { draft.tagline = it }
            // The longer card fields start three lines tall; the name and tagline stay
            // single-line.
            SubmitField(stringResource(Res.string.explore_submit_field_description), draft.description, editable, 3) { draft.description = it }
            SubmitField(stringResource(Res.string.explore_submit_field_personality), draft.personality, editable, 3) { draft.personality = it }
            SubmitField(stringResource(Res.string.explore_submit_field_scenario), draft.scenario, editable, 3) { draft.scenario = it }
            SubmitField(stringResource(Res.string.explore_submit_field_greeting), draft.greeting, editable, 3) { draft.greeting = it }
            SubmitField(stringResource(Res.string.explore_submit_field_example), draft.exampleDialogue, editable, 3) { draft.exampleDialogue = it }

            // A cancelled pick returns null and leaves the current avatar in place. A chosen image
            // is resized before it is stored.
            ImagePickRow(stringResource(Res.string.explore_submit_avatar), masterBytes.value != null, editable) {
                scope.launch { picker.pickImage()?.let { masterBytes.value = resizeImageBytes(it) } }
            }
            ImagePickRow(stringResource(Res.string.explore_submit_wallpaper), wallpaperBytes.value != null, editable) {
                scope.launch { picker.pickImage()?.let { loadWallpaper(it, wallpaperBytes) } }
            }
            CharacterGalleryEditor(
                gallery = draft.gallery,
                onChange = { index, image -> draft.gallery[index] = image },
                onRemove = { index ->
                    media.removeGallery(draft.gallery[index].id)
                    draft.gallery.removeAt(index)
                },
                onAdd = { scope.launch { importGalleryImage(picker, media, draft.gallery, genericError, importError) } },
            )

            Text(stringResource(Res.string.explore_submit_tags), style = MaterialTheme.typography.titleMedium)
            // The picker allows at most one tag per category and SUBMIT_MAX_TAGS tags in total.
            // The selection is passed as a set and stored back as a list.
            TaxonomyTagPicker(
                taxonomy = taxonomy,
                error = taxonomyError,
                onRetry = { taxonomyKey++ },
                selected = selectedTags.toSet(),
                onSelectionChange = { selectedTags = it.toList() },
                singlePerCategory = true,
                maxSelected = SUBMIT_MAX_TAGS,
            )
            ModifierRulesEditor(rules = draft.rules, onRulesChange = { draft.rules = it })

            // Hidden for the user's own characters, because publish never requests a copy for
            // them.
            if (!fromLocal.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = saveLocally, onCheckedChange = { saveLocally = it }, enabled = editable)
                    Text(stringResource(Res.string.explore_submit_save_locally))
                }
            }
            errorState.value.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Enabled under the same three conditions that publish checks.
            Button(
                onClick = ::publish,
                enabled = canPublish(submitPhase.value) && draft.name.isNotBlank() && masterBytes.value != null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Every phase other than EDITABLE shows a spinner instead of the label.
                if (submitPhase.value == SubmitPhase.EDITABLE) {
                    Text(stringResource(Res.string.explore_submit_publish))
                } else {
                    CircularProgressIndicator()
                }
            }
            }
        }
    }

    // Confirming closes the dialog and then runs leave, which still stays on the screen if the
    // media discard fails.
    if (confirmDiscard) {
        NokoConfirmDialog(
            text = { Text(stringResource(Res.string.explore_submit_discard_title)) },
            destructive = true,
            confirmLabel = stringResource(Res.string.common_discard),
            dismissLabel = stringResource(Res.string.common_keep_editing),
            onConfirm = { confirmDiscard = false; leave() },
            onDismiss = { confirmDiscard = false },
        )
    }
}

@Composable
private fun SubmitField(label: String, value: String, enabled: Boolean, minLines: Int = 1, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = enabled,
        minLines = minLines,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ImagePickRow(label: String, chosen: Boolean, enabled: Boolean, onPick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        if (chosen) Text(stringResource(Res.string.explore_submit_image_chosen), color = MaterialTheme.colorScheme.primary)
        TextButton(onClick = onPick, enabled = enabled) { Text(label) }
    }
}

/**
 * Saves the submitted draft as one of the user's characters, under the id frozen for it, with the
 * media the draft staged. True when the entry was written.
 */
private suspend fun saveLocalCopy(frozen: ExploreSubmissionSnapshot, media: CharacterMediaDraft): Boolean {
    val d = frozen.draft
    val entry = PersonaEntry(
        id = frozen.localCopyId,
        type = PersonaType.CHARACTER,
        name = d.name,
        description = d.description,
        personality = d.personality,
        scenario = d.scenario,
        greetingMessage = d.greeting.ifBlank { null },
        exampleDialogue = d.exampleDialogue.ifBlank { null },
        alternateGreetings = d.altGreetings,
        requiredModifiers = d.requiredModifiers,
        blockedModifiers = d.blockedModifiers,
        customModifiers = d.customModifiers,
        gallery = d.gallery,
        avatarFileName = media.avatar?.fileName(),
        wallpaperFileName = media.wallpaper?.fileName(),
        origin = ORIGIN_LOCAL,
    )
    // The references are taken once so that beginMetadataSave and metadataPersisted receive the
    // same set.
    val references = media.referencedFileNames()
    media.beginMetadataSave(references)
    // Only SUCCESS counts as written. Every other result reports the write as failed to the media
    // draft and returns false.
    return if (SettingsManager.saveEntry(entry) == EntryWriteResult.SUCCESS) {
        media.metadataPersisted(references)
        true
    } else {
        media.metadataWriteFailed()
        false
    }
}
