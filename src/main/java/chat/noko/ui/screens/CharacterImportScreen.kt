/*
 * Drives the character import screen: given the raw bytes, it detects the format off the main
 * thread, asks for a passphrase when a .nokc file cannot be parsed without one, shows the parsed
 * characters with a selection, and hands the selected ones to CharacterImportTask.
 * CharacterImportScreen wraps CharacterImportContent in a scaffold and owns the title and a
 * forwarding back handler, which the content fills in through callbacks. CharacterImportContent
 * keeps its state in Compose state holders and passes them to top-level helpers, which write
 * ImportState to move between the detecting, passphrase, preview, importing and error views. A
 * media draft keyed by the operation id tracks leftover cleanup: while it reports pending discards
 * or wipe failures, detection does not start and the import button stays disabled. Leaving the
 * screen goes through requestBack, which cancels a running import job and runs the cleanup-only
 * exit before calling onBack.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.CharacterCodec
import chat.noko.core.CharacterCodec.CharacterFormat
import chat.noko.core.CharacterCodec.ImportResult
import chat.noko.core.CharacterCodec.ImportedCharacter
import chat.noko.core.SettingsManager
import chat.noko.model.nokoJson
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.error_generic
import chat.noko.shared.resources.import_btn_back
import chat.noko.shared.resources.import_btn_unlock
import chat.noko.shared.resources.import_button_count
import chat.noko.shared.resources.import_format_cai
import chat.noko.shared.resources.import_format_name
import chat.noko.shared.resources.import_format_name_desc
import chat.noko.shared.resources.import_format_nokc
import chat.noko.shared.resources.import_format_tavern
import chat.noko.shared.resources.import_format_tavern_json
import chat.noko.shared.resources.import_format_unknown
import chat.noko.shared.resources.import_importing
import chat.noko.shared.resources.import_passphrase
import chat.noko.shared.resources.import_passphrase_prompt
import chat.noko.shared.resources.import_passphrase_required
import chat.noko.shared.resources.import_passphrase_wrong
import chat.noko.shared.resources.import_title_decrypt
import chat.noko.shared.resources.import_title_detecting
import chat.noko.shared.resources.import_title_failed
import chat.noko.shared.resources.import_title_import_count
import chat.noko.shared.resources.import_title_import_one
import chat.noko.shared.resources.import_unrecognized
import chat.noko.shared.resources.polkit_strip_html
import chat.noko.shared.resources.polkit_strip_html_desc
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.PassphraseField
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.components.WallpaperPromptDialog
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.components.rememberCharacterMediaDraft
import chat.noko.ui.components.retryPendingDiscards
import chat.noko.ui.components.runCleanupOnlyExit
import chat.noko.ui.motion.ShakeController
import chat.noko.ui.motion.rememberShakeController
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.toggle
import chat.noko.ui.theme.nokoFieldShape
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Keeps the import progress across recreation. It is stored as a JSON string so it fits in saved
 * instance state.
 */
private val characterImportProgressSaver: Saver<CharacterImportProgress, String> = Saver(
    save = { nokoJson.encodeToString(CharacterImportProgress.serializer(), it) },
    restore = { value ->
        try {
            // If decoding fails with any of the three caught exceptions, restore returns null and
            // rememberSaveable falls back to its initializer, so progress starts again from an
            // empty CharacterImportProgress.
            nokoJson.decodeFromString(CharacterImportProgress.serializer(), value)
        } catch (_: SerializationException) {
            // Only these three exception types are caught; any other exception thrown while
            // decoding propagates out of restore.
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    },
)

// Selected source indices, deduplicated and sorted, that have not been imported yet.
fun pendingCharacterImportIndices(
    selected: Collection<Int>,
    progress: CharacterImportProgress,
): List<Int> =
    selected.distinct().sorted().filterNot { progress.completedSourceIndices.contains(it) }

/**
 * Cleanup counts as pending when the draft still lists media to discard or media whose wipe
 * failed. Either one blocks detection and disables the import button, and when there are no bytes
 * it makes the screen show the error view.
 */
fun characterImportNeedsCleanup(media: CharacterMediaDraft): Boolean =
    media.pendingDiscards.isNotEmpty() || media.wipeFailures.isNotEmpty()

/**
 * Gives each operation its own draft key, for example operation id abc maps to
 * character-import-cleanup:abc. The same operation id always maps to the same key.
 */
fun characterImportCleanupKey(operationId: String): String =
    "character-import-cleanup:$operationId"

// Runs finish only when no media cleanup is left; returns whether it ran.
fun finishCleanupOnlyRecoveryIfClean(
    media: CharacterMediaDraft,
    finish: () -> Unit,
): Boolean {
    // The check runs before finish, so onComplete is never called while discards or wipe failures
    // remain. On false the caller shows the error view instead.
    if (characterImportNeedsCleanup(media)) {
        return false
    }
    finish()
    return true
}

/**
 * Cancels the import's unpersisted media and retries every pending discard. Returns true only if
 * every pending discard succeeded.
 */
internal suspend fun discardPendingMedia(media: CharacterMediaDraft): Boolean {
    // The cancel step runs first and plays no part in the return value; only the outcome of
    // retryPendingDiscards is reported.
    media.cancelBeforePersistence()
    return retryPendingDiscards(media)
}

/**
 * Hosts the content inside the scaffold. The title and the back handler are held here because the
 * scaffold and PaneBackHandler need them, but only the content knows the current step. The content
 * pushes both upward through onTitleChange and registerBackHandler.
 */
@Composable
fun CharacterImportScreen(
    operationId: String,
    bytes: ByteArray?,
    recoveryPending: Boolean = false,
    onBack: () -> Unit,
    registerBackHandler: (() -> Unit) -> Unit = { },
) {
    // The title state is keyed on the localized detecting text, so a locale change recreates it
    // with the new text. Until the content reports its first title, the scaffold shows this one.
    val initialTitle = stringResource(Res.string.import_title_detecting)
    val importTitle = remember(initialTitle) { mutableStateOf(initialTitle) }
    // Holds the content's current back handler. It is null before the content registers one and
    // after the content passes null on leaving composition, and in both cases a back request does
    // nothing.
    val activeContentBackHandler = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Back requests are forwarded to whatever handler the content has installed.
    val requestBack: () -> Unit = remember { { activeContentBackHandler.value?.invoke() } }
    // requestBack is remembered once, so this effect re-registers only when the caller passes a
    // different registerBackHandler.
    DisposableEffect(registerBackHandler, requestBack) {
        registerBackHandler(requestBack)
        // Installs an empty handler on dispose so a back press never reaches a disposed screen.
        onDispose { registerBackHandler {} }
    }
    // Always enabled, so every system back press is routed to requestBack. If no content handler
    // is installed, the press does nothing here.
    PaneBackHandler(true, onBack = requestBack)

    // Only the scaffold's top padding is applied. The preview button adds its own navigation bar
    // and bottom bar inset padding.
    NokoScreenScaffold(
        title = importTitle.value,
        onBack = requestBack,
    ) { padding ->
        CharacterImportContent(
            operationId = operationId,
            bytes = bytes,
            recoveryPending = recoveryPending,
            onTitleChange = { importTitle.value = it },
            // A finished import leaves the screen the same way as back does.
            onComplete = onBack,
            onBack = onBack,
            registerBackHandler = { activeContentBackHandler.value = it },
            modifier = Modifier.padding(top = padding.calculateTopPadding()),
        )
    }
}

/**
 * The import flow: detect the format → (for .nokc) ask for the passphrase → parse
 * → show a preview with a checkbox per character → import the selected ones.
 * While importing only a spinner is shown.
 */
@Composable
fun CharacterImportContent(
    operationId: String,
    bytes: ByteArray?,
    // While set, missing bytes are not treated as a finished cleanup-only recovery.
    recoveryPending: Boolean = false,
    onTitleChange: ((String) -> Unit)? = null,
    onComplete: () -> Unit,
    onBack: () -> Unit,
    // Receives the handler to run when the user navigates back from the screen, and null once the
    // content leaves composition.
    registerBackHandler: (((() -> Unit)?) -> Unit)? = {},
    modifier: Modifier = Modifier
) {
    // Coroutines launched in this scope are cancelled when the content leaves composition. That
    // covers the import job, re-parses and passphrase checks.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // Saved across recreation while characters is not. After recreation the detection effect
    // normally runs again and its result overwrites this value, so a restored PREVIEW can briefly
    // show an empty list.
    val state = rememberSaveable { mutableStateOf(ImportState.DETECTING) }
    // Written only by the detection effect. reparseExternal reads it so that toggling an option
    // re-parses with the same detected format.
    val format = rememberSaveable { mutableStateOf(CharacterFormat.UNKNOWN) }
    // Not saved across recreation. After recreation it stays empty until the detection effect runs
    // again, and the result handler then refills it and resets the selection.
    val characters = remember { mutableStateOf<List<ImportedCharacter>>(emptyList()) }
    // Holds indices into characters.value, saved as a plain List<Int>; the result handler replaces
    // them whenever a new list arrives.
    val selected = rememberSaveable(saver = snapshotListSaver<Int>()) { mutableStateListOf<Int>() }
    // Records which source indices have finished and the operation id given to each index. A
    // recreated screen therefore skips finished characters through pendingCharacterImportIndices
    // and reuses existing ids through getOrPut in startImport.
    val progress = rememberSaveable(stateSaver = characterImportProgressSaver) {
        mutableStateOf(CharacterImportProgress())
    }
    val errorMessage = rememberSaveable { mutableStateOf<String?>(null) }
    // Both toggles take the stored setting only on first creation; after that the saved value is
    // restored. The toggle handlers update this state and launch the matching apply policy call.
    val stripHtml = rememberSaveable { mutableStateOf(SettingsManager.isCharacterHtmlStripEnabled()) }
    val formatName = rememberSaveable { mutableStateOf(SettingsManager.isCharacterFormatNameEnabled()) }
    // Kept as plain text while the user types. submitPassphrase empties it as soon as a non-blank
    // passphrase is submitted.
    val passphrase = rememberSaveable { mutableStateOf("") }
    // A non-null value puts the field into its error look and supplies the supporting text. Any
    // edit clears it.
    val passphraseError = rememberSaveable { mutableStateOf<String?>(null) }
    val shake = rememberShakeController()
    // Name of the imported character the wallpaper prompt is shown for.
    val wallpaperPromptFor = rememberSaveable { mutableStateOf<String?>(null) }
    // Not saved, so after recreation there is no job reference for requestBack to cancel.
    val importJob = remember { mutableStateOf<Job?>(null) }
    // Set while leaving the screen; disables the action buttons.
    val exitInProgress = remember { mutableStateOf(false) }
    // Gates the detection effect. It becomes true only after the cleanup check below has run with
    // bytes present. Because it is not saved, every new composition repeats that check before
    // detecting.
    var recoveryReady by remember { mutableStateOf(false) }
    // The initial value true is used until the settings flow delivers its first value.
    val wallpaperPromptShown = SettingsManager.wallpaperPromptShown.collectAsState(true)
    // Tracks media cleanup for this operation, starting in the EDITING phase. Its pending discards
    // and wipe failures decide whether detection may start, whether import is enabled and whether
    // leaving needs a discard step.
    val cleanupMedia = rememberCharacterMediaDraft(
        characterImportCleanupKey(operationId),
        CharacterMediaDraftSnapshot(phase = MediaDraftPhase.EDITING),
    )
    // Example: with bytes null and nothing to clean up, DETECTING is shown while the effect below
    // calls onComplete. With bytes null and a pending discard, ERROR is shown even if state still
    // holds DETECTING.
    val displayedState = when {
        bytes != null -> state.value
        // Without bytes only the cleanup outcome decides what is shown.
        characterImportNeedsCleanup(cleanupMedia) -> ImportState.ERROR
        else -> ImportState.DETECTING
    }

    // Both counts are read during composition, so the title effect below restarts when the
    // selection or the list size changes.
    val selectedCount = selected.size
    val totalCount = characters.value.size
    // Strings are resolved here because stringResource is composable, while the effects and
    // helpers below run outside composition and receive the finished text.
    val titleDetecting = stringResource(Res.string.import_title_detecting)
    val titleDecrypt = stringResource(Res.string.import_title_decrypt)
    val titleImportOne = stringResource(Res.string.import_title_import_one)
    // Formatted with selectedCount first and totalCount second.
    val titleImportCount = stringResource(Res.string.import_title_import_count, selectedCount, totalCount)
    val titleFailed = stringResource(Res.string.import_title_failed)
    val unrecognizedMsg = stringResource(Res.string.import_unrecognized)
    val passphraseRequiredMsg = stringResource(Res.string.import_passphrase_required)
    val wrongPassphraseMsg = stringResource(Res.string.import_passphrase_wrong)
    val genericErrorMsg = stringResource(Res.string.error_generic)

    // Restarts when the shown step, a count or any resolved title string changes, so a locale
    // change also refreshes the scaffold title.
    LaunchedEffect(
        displayedState, totalCount, selectedCount, titleDetecting, titleDecrypt,
        titleImportOne, titleImportCount, titleFailed
    ) {
        onTitleChange?.invoke(
            when (displayedState) {
                ImportState.DETECTING -> titleDetecting
                ImportState.PASSPHRASE -> titleDecrypt
                // PREVIEW and IMPORTING share a title. A source with a single character always
                // uses the singular text, whatever is selected. For example, one of three selected
                // uses titleImportCount.
                ImportState.PREVIEW, ImportState.IMPORTING ->
                    if (totalCount == 1) titleImportOne else titleImportCount
                ImportState.ERROR -> titleFailed
            }
        )
    }

    // Route the system back through the same handler the error screen's button uses.
    DisposableEffect(registerBackHandler) {
        // With no register callback the effect installs only an empty dispose, so system back is
        // not routed to this content.
        val register = registerBackHandler ?: return@DisposableEffect onDispose { }
        registerContentBackHandler(
            register, scope, exitInProgress, cleanupMedia, onBack, genericErrorMsg, importJob, errorMessage, state,
        )
    }

    // Without bytes, finish a cleanup-only recovery (unless recovery is still pending);
    // with bytes, allow detection to start.
    LaunchedEffect(cleanupMedia, bytes, recoveryPending) {
        // Without bytes there is nothing to detect, and this branch only settles a cleanup-only
        // recovery.
        if (bytes == null) {
            // Example: bytes null, recoveryPending false and a clean draft means onComplete runs
            // and the screen closes. The same case with a pending discard returns false, so the
            // error view is set. While recoveryPending is true, nothing is decided yet.
            if (!recoveryPending && !finishCleanupOnlyRecoveryIfClean(cleanupMedia, onComplete)) {
                // The cleanup did not finish: show the error.
                errorMessage.value = genericErrorMsg
                state.value = ImportState.ERROR
            }
            return@LaunchedEffect
        }
        // With bytes present, leftover cleanup still blocks detection. The error view is shown,
        // and the detection effect returns early because it checks the same condition.
        if (characterImportNeedsCleanup(cleanupMedia)) {
            errorMessage.value = genericErrorMsg
            state.value = ImportState.ERROR
        }
        // Set even when cleanup is needed. This restarts the detection effect, which then stops at
        // its cleanup check.
        recoveryReady = true
    }

    // Detect → (if nokc: passphrase) → parse, once recovery is ready.
    LaunchedEffect(bytes, recoveryReady) {
        // Restarts when bytes change or when recoveryReady turns true. A run while recoveryReady
        // is still false returns immediately.
        val b = bytes ?: return@LaunchedEffect
        if (!recoveryReady || characterImportNeedsCleanup(cleanupMedia)) return@LaunchedEffect
        // Detection and parsing run on the Default dispatcher. The state writes happen after each
        // withContext call returns to the effect's own context.
        val detected = withContext(Dispatchers.Default) { detectCharacterFormat(b) }
        format.value = detected
        // The current toggle values are read once here. Changing a switch later re-parses through
        // reparseExternal instead of re-running this effect.
        val result = withContext(Dispatchers.Default) {
            // The result is checked for null first. A null result is then split by format: NOKC
            // moves to the passphrase view, and every other format is reported as unrecognized.
            importExternalCharacter(b, detected, stripHtml, formatName)
        }
        when {
            // A non-null result takes priority over the format check, so whenever
            // importExternalCharacter returns a result, even for NOKC, that result is shown
            // directly.
            result != null -> characterImportContentHandleResult(
                selected, wrongPassphraseMsg, characters, progress, state, errorMessage, result,
            )
            detected == CharacterFormat.NOKC -> state.value = ImportState.PASSPHRASE
            else -> {
                errorMessage.value = unrecognizedMsg
                state.value = ImportState.ERROR
            }
        }
    }

    // Driven by displayedState rather than state, so missing bytes override whatever step was
    // saved.
    when (displayedState) {
        ImportState.DETECTING -> NokoLoadingBox(modifier = modifier.fillMaxSize())

        ImportState.PASSPHRASE -> Column(
            modifier = modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = stringResource(Res.string.import_passphrase_prompt),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Each edit clears the error, so the error look lasts only until the next keystroke.
            PassphraseField(
                value = passphrase.value,
                onValueChange = { onPassphraseChange(passphrase, passphraseError, it) },
                label = stringResource(Res.string.import_passphrase),
                shake = shake,
                isError = passphraseError.value != null,
                supportingText = passphraseError.value
            )
            // Disabled while an exit is running, so no passphrase check can start during cleanup.
            Button(
                onClick = {
                    submitPassphrase(
                        passphraseRequiredMsg, shake, haptics, bytes, scope, passphrase, passphraseError,
                        state, wrongPassphraseMsg, selected, characters, progress, errorMessage,
                    )
                },
                enabled = !exitInProgress.value,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text(stringResource(Res.string.import_btn_unlock))
            }
        }

        ImportState.PREVIEW -> Column(
            modifier = modifier.fillMaxSize()
        ) {
            // Maps the detected format to its label. UNKNOWN and any other value use the unknown
            // text.
            val formatLabel = stringResource(when (format.value) {
                CharacterFormat.TAVERN_PNG -> Res.string.import_format_tavern
                CharacterFormat.TAVERN_JSON -> Res.string.import_format_tavern_json
                CharacterFormat.CHARACTER_AI_JSON -> Res.string.import_format_cai
                CharacterFormat.NOKC -> Res.string.import_format_nokc
                else -> Res.string.import_format_unknown
            })
            Text(
                text = formatLabel,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // Only these three formats get the strip-HTML and name-format toggles. NOKC and
            // UNKNOWN previews show none.
            if (format.value == CharacterFormat.TAVERN_PNG ||
                format.value == CharacterFormat.TAVERN_JSON ||
                format.value == CharacterFormat.CHARACTER_AI_JSON) {
                NokoListGroup(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    importOptionItems(
                        stripHtmlValue = stripHtml.value,
                        onStripHtmlChanged = {
                            onStripHtmlChange(haptics, scope, stripHtml, formatName, bytes, format, characters, it)
                        },
                        formatNameValue = formatName.value,
                        onFormatNameChanged = {
                            onFormatNameToggled(haptics, scope, formatName, stripHtml, bytes, format, characters, it)
                        },
                    )
                }
            }
            // Takes the remaining height through weight, which keeps the import button pinned
            // below the list.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // totalCount is passed separately so each row can pick its group position and card
                // layout from the full list size.
                characterListItems(characters.value, selected, totalCount, haptics)
            }
            // Import requires a non-empty selection, no leftover cleanup and no exit in progress,
            // as the enabled condition below shows.
            Button(
                onClick = {
                    startImport(
                        selected, haptics, scope, progress, state, cleanupMedia, genericErrorMsg, onComplete,
                        characters, importJob, errorMessage, wallpaperPromptShown, wallpaperPromptFor,
                    )
                },
                enabled = selected.isNotEmpty() && !characterImportNeedsCleanup(cleanupMedia) && !exitInProgress.value,
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(bottom = LocalNokoBottomBarInset.current)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(56.dp)
            ) {
                importButtonLabel(selectedCount)
            }
        }

        // Shows only a spinner and a label. The running job is held in importJob so that back can
        // cancel it.
        ImportState.IMPORTING -> Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                NokoLoadingBox(Modifier)
                Spacer(modifier = Modifier.size(16.dp))
                Text(text = stringResource(Res.string.import_importing))
            }
        }

        ImportState.ERROR -> Box(
            modifier = modifier
                .fillMaxSize()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // errorMessage can still be null here, for example when displayedState turns ERROR
                // from pending cleanup before an effect has set the message. orEmpty then shows
                // empty text.
                Text(
                    text = errorMessage.value.orEmpty(),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.error
                )
                // Uses the same requestBack as system back. It is disabled while an exit is
                // already running.
                Button(
                    onClick = {
                        haptics.tap()
                        requestBack(scope, exitInProgress, cleanupMedia, onBack, genericErrorMsg, importJob, errorMessage, state)
                    },
                    enabled = !exitInProgress.value,
                    shape = nokoFieldShape,
                ) {
                    Text(stringResource(Res.string.import_btn_back))
                }
            }
        }
    }
    // Wallpaper prompt after a successful import.
    wallpaperPromptFor.value?.let { name ->
        // The dialog is cleared first so it is not shown again if the screen stays composed; the
        // screen closes once the prompt is dismissed.
        WallpaperPromptDialog(name) { dismissWallpaperPrompt(onComplete, wallpaperPromptFor) }
    }
}

// Cancels any running import, cleans up staged media and then leaves the screen.
private fun requestBack(
    scope: CoroutineScope,
    exitInProgress: MutableState<Boolean>,
    cleanupMedia: CharacterMediaDraft,
    onBack: () -> Unit,
    genericErrorMsg: String,
    importJob: MutableState<Job?>,
    errorMessage: MutableState<String?>,
    state: MutableState<ImportState>,
) {
    // Ignores a second back request while the first exit is still cleaning up.
    if (exitInProgress.value) return
    exitInProgress.value = true
    scope.launch {
        // cancelAndJoin waits until the import job has finished cancelling, so cleanup does not
        // run alongside it.
        importJob.value?.cancelAndJoin()
        importJob.value = null
        // runCleanupOnlyExit receives whether cleanup is needed, the discard action and onBack.
        // Its Boolean result decides whether the error view is shown afterward.
        val clean = runCleanupOnlyExit(
            characterImportNeedsCleanup(cleanupMedia),
            { discardPendingMedia(cleanupMedia) },
            onBack,
        )
        // Reset before the result is checked, so the error view's back button becomes enabled
        // again for another attempt.
        exitInProgress.value = false
        if (!clean) {
            errorMessage.value = genericErrorMsg
            state.value = ImportState.ERROR
        }
    }
}

/**
 * Saves the list as a plain List and rebuilds a SnapshotStateList on restore. T must be a type the
 * saved state can hold, such as Int here.
 */
private fun <T : Any> snapshotListSaver(): Saver<SnapshotStateList<T>, Any> = listSaver(
    save = { list -> list.toList() },
    restore = { list -> list.toMutableStateList() },
)

private fun DisposableEffectScope.registerContentBackHandler(
    registerBackHandler: ((() -> Unit)?) -> Unit,
    scope: CoroutineScope,
    exitInProgress: MutableState<Boolean>,
    cleanupMedia: CharacterMediaDraft,
    onBack: () -> Unit,
    genericErrorMsg: String,
    importJob: MutableState<Job?>,
    errorMessage: MutableState<String?>,
    state: MutableState<ImportState>,
): DisposableEffectResult {
    // The handler captures the arguments passed when the effect started, and the effect restarts
    // only when registerBackHandler changes.
    registerBackHandler {
        requestBack(scope, exitInProgress, cleanupMedia, onBack, genericErrorMsg, importJob, errorMessage, state)
    }
    // Clears the handler on dispose so a back press never reaches disposed content.
    return BackHandlerDisposable(registerBackHandler)
}

private fun onPassphraseChange(
    passphrase: MutableState<String>,
    passphraseError: MutableState<String?>,
    value: String,
) {
    // Every keystroke stores the new text and clears any shown error.
    passphrase.value = value
    passphraseError.value = null
}

private fun submitPassphrase(
    passphraseRequiredMsg: String,
    shake: ShakeController,
    haptics: NokoHaptics,
    bytes: ByteArray?,
    scope: CoroutineScope,
    passphrase: MutableState<String>,
    passphraseError: MutableState<String?>,
    state: MutableState<ImportState>,
    wrongPassphraseMsg: String,
    selected: SnapshotStateList<Int>,
    characters: MutableState<List<ImportedCharacter>>,
    progress: MutableState<CharacterImportProgress>,
    errorMessage: MutableState<String?>,
) {
    // A blank or whitespace-only passphrase is rejected locally with an error text and a shake,
    // and no state change happens.
    if (passphrase.value.isBlank()) {
        passphraseError.value = passphraseRequiredMsg
        shake.reject()
        return
    }
    haptics.tap()
    // When bytes are null, this returns after the haptic and leaves the passphrase and state
    // untouched.
    val availableBytes = bytes ?: return
    // The passphrase leaves the text state as a char array and the field is cleared.
    val passChars = passphrase.value.toCharArray()
    passphrase.value = ""
    passphraseError.value = null
    // DETECTING shows the spinner while the launched check runs.
    state.value = ImportState.DETECTING
    scope.launch {
        // Calls the overload with a different parameter list and passes it the captured char array
        // and bytes, not the text state.
        submitPassphrase(
            passChars,
            wrongPassphraseMsg,
            shake,
            availableBytes,
            state,
            passphraseError,
            selected,
            characters,
            progress,
            errorMessage,
        )
    }
}

/**
 * Order: update the state, give the haptic, launch applyHtmlStripPolicy, then re-parse with the
 * new value and the current name-format flag.
 */
private fun onStripHtmlChange(
    haptics: NokoHaptics,
    scope: CoroutineScope,
    stripHtml: MutableState<Boolean>,
    formatName: MutableState<Boolean>,
    bytes: ByteArray?,
    format: MutableState<CharacterFormat>,
    characters: MutableState<List<ImportedCharacter>>,
    value: Boolean,
) {
    stripHtml.value = value
    haptics.toggle(value)
    // Launched as its own coroutine, so the re-parse below does not wait for it.
    scope.launch { applyHtmlStripPolicy(value) }
    reparseExternal(bytes, scope, format, characters, value, formatName.value)
}

/**
 * Places the two option toggles as the leading and trailing items of one list group.
 */
@Composable
private fun ColumnScope.importOptionItems(
    stripHtmlValue: Boolean,
    onStripHtmlChanged: (Boolean) -> Unit,
    formatNameValue: Boolean,
    onFormatNameChanged: (Boolean) -> Unit,
) {
    NokoListGroupItem(position = NokoButtonPosition.Leading) {
        SettingToggleRow(
            title = stringResource(Res.string.polkit_strip_html),
            description = stringResource(Res.string.polkit_strip_html_desc),
            checked = stripHtmlValue,
            onCheckedChange = onStripHtmlChanged,
            contentPadding = nokoListItemPadding,
        )
    }
    NokoListGroupItem(position = NokoButtonPosition.Trailing) {
        SettingToggleRow(
            title = stringResource(Res.string.import_format_name),
            description = stringResource(Res.string.import_format_name_desc),
            checked = formatNameValue,
            onCheckedChange = onFormatNameChanged,
            contentPadding = nokoListItemPadding,
        )
    }
}

// Applies the new "format name" setting and re-parses the imported data with it.
private fun onFormatNameToggled(
    haptics: NokoHaptics,
    scope: CoroutineScope,
    formatNameState: MutableState<Boolean>,
    stripHtmlState: MutableState<Boolean>,
    bytes: ByteArray?,
    formatState: MutableState<CharacterFormat>,
    charactersState: MutableState<List<ImportedCharacter>>,
    value: Boolean,
) {
    formatNameState.value = value
    haptics.toggle(value)
    scope.launch { applyFormatNamePolicy(value) }
    // Passes the current strip-HTML flag together with the new name flag, mirroring
    // onStripHtmlChange.
    reparseExternal(bytes, scope, formatState, charactersState, stripHtmlState.value, value)
}

private fun LazyListScope.characterListItems(
    characters: List<ImportedCharacter>,
    selectedIndices: SnapshotStateList<Int>,
    totalCount: Int,
    haptics: NokoHaptics,
) {
    // index is the position in characters. The selection and progress use the same index.
    itemsIndexed(characters) { index, character ->
        val checked = selectedIndices.contains(index)
        // Example: three characters give Leading, Middle and Trailing. A single character gives
        // Single.
        val position = when {
            totalCount == 1 -> NokoButtonPosition.Single
            index == 0 -> NokoButtonPosition.Leading
            index == characters.lastIndex -> NokoButtonPosition.Trailing
            else -> NokoButtonPosition.Middle
        }
        NokoListGroupItem(position = position) {
            CharacterImportCardContent(totalCount, checked, haptics, selectedIndices, index, character)
        }
    }
}

@OptIn(ExperimentalUuidApi::class)
private fun startImport(
    selectedIndices: SnapshotStateList<Int>,
    haptics: NokoHaptics,
    scope: kotlinx.coroutines.CoroutineScope,
    progressState: MutableState<CharacterImportProgress>,
    stateState: MutableState<ImportState>,
    cleanupMedia: CharacterMediaDraft,
    genericErrorMsg: String,
    onComplete: () -> Unit,
    charactersState: MutableState<List<ImportedCharacter>>,
    importJobRef: MutableState<Job?>,
    errorMessageState: MutableState<String?>,
    wallpaperPromptShownRef: State<Boolean>,
    wallpaperPromptForState: MutableState<String?>,
) {
    // With nothing selected, this returns before the confirm haptic.
    if (selectedIndices.isEmpty()) return
    haptics.confirm()
    // Example: selected [3, 1, 3] with completed {1} gives sourceIndices [3]. If every selected
    // index is completed, nothing starts and the state stays PREVIEW.
    val sourceIndices = pendingCharacterImportIndices(selectedIndices, progressState.value)
    if (sourceIndices.isEmpty()) return
    // Existing operation ids are kept; only indices without one get a new id.
    val keysWithIds = progressState.value.operationIds.toMutableMap().apply {
        sourceIndices.forEach { sourceIndex ->
            getOrPut(sourceIndex) { Uuid.random().toString() }
        }
    }
    // The ids are written into progress before the job starts, so a recreation during import
    // restores them and a later retry reuses them.
    progressState.value = progressState.value.copy(operationIds = keysWithIds)
    // The task gets an immutable copy, so later writes to progress do not change the ids it works
    // with.
    val frozenKeys = keysWithIds.toMap()
    stateState.value = ImportState.IMPORTING

    // Storing the job lets requestBack cancel this run.
    importJobRef.value = scope.launch {
        CharacterImportTask(
            sourceIndices = sourceIndices,
            frozenOperationIds = frozenKeys,
            cleanupMedia = cleanupMedia,
            genericErrorMsg = genericErrorMsg,
            haptics = haptics,
            onComplete = onComplete,
            characters = charactersState,
            progress = progressState,
            importJob = importJobRef,
            errorMessage = errorMessageState,
            state = stateState,
            wallpaperPromptShown = wallpaperPromptShownRef,
            wallpaperPromptFor = wallpaperPromptForState,
        ).run()
    }
}

@Composable
private fun RowScope.importButtonLabel(selectedCount: Int) {
    // The icon is decorative and has no content description, so the text carries the meaning.
    Icon(Icons.Rounded.Check, contentDescription = null)
    Spacer(Modifier.size(8.dp))
    // The plural form is chosen by selectedCount, and the same number is formatted into the text.
    Text(pluralStringResource(Res.plurals.import_button_count, selectedCount, selectedCount))
}

private fun dismissWallpaperPrompt(
    onComplete: () -> Unit,
    wallpaperPromptForState: MutableState<String?>,
) {
    // Runs from the dialog's dismiss callback, so the screen closes only after the prompt is
    // dismissed.
    wallpaperPromptForState.value = null
    onComplete()
}

/**
 * Plain read and write accessors for the screen's state holders. Each one is a direct .value
 * access with no side effects.
 */
private fun readImportTitle(
    importTitle: MutableState<String>
) = importTitle.value

private fun writeImportTitle(
    importTitle: MutableState<String>,
    value: String
) {
    importTitle.value = value
}

private fun readContentBackHandler(
    contentBackHandler: MutableState<() -> Unit>
) = contentBackHandler.value

private fun writeContentBackHandler(
    contentBackHandler: MutableState<() -> Unit>,
    value: () -> Unit
) {
    contentBackHandler.value = value
}

private fun readState(
    state: MutableState<ImportState>
) = state.value

private fun writeState(
    state: MutableState<ImportState>,
    value: ImportState
) {
    state.value = value
}

private fun readFormat(
    format: MutableState<CharacterFormat>
) = format.value

private fun writeFormat(
    format: MutableState<CharacterFormat>,
    value: CharacterFormat
) {
    format.value = value
}

private fun readCharacters(
    characters: MutableState<List<ImportedCharacter>>
) = characters.value

private fun writeCharacters(
    characters: MutableState<List<ImportedCharacter>>,
    value: List<ImportedCharacter>
) {
    characters.value = value
}

private fun readProgress(
    progress: MutableState<CharacterImportProgress>
) = progress.value

private fun writeProgress(
    progress: MutableState<CharacterImportProgress>,
    value: CharacterImportProgress
) {
    progress.value = value
}

private fun readErrorMessage(
    errorMessage: MutableState<String?>
) = errorMessage.value

/**
 * Takes a non-null message, unlike writePassphraseError, which also accepts null to clear it.
 */
private fun writeErrorMessage(
    errorMessage: MutableState<String?>,
    value: String
) {
    errorMessage.value = value
}

private fun readStripHtml(
    stripHtml: MutableState<Boolean>
) = stripHtml.value

private fun writeStripHtml(
    stripHtml: MutableState<Boolean>,
    value: Boolean
) {
    stripHtml.value = value
}

private fun readFormatName(
    formatName: MutableState<Boolean>
) = formatName.value

private fun writeFormatName(
    formatName: MutableState<Boolean>,
    value: Boolean
) {
    formatName.value = value
}

private fun readPassphrase(
    passphrase: MutableState<String>
) = passphrase.value

private fun writePassphrase(
    passphrase: MutableState<String>,
    value: String
) {
    passphrase.value = value
}

private fun readPassphraseError(
    passphraseError: MutableState<String?>
) = passphraseError.value

private fun writePassphraseError(
    passphraseError: MutableState<String?>,
    value: String?
) {
    passphraseError.value = value
}

private fun readWallpaperPromptFor(
    wallpaperPromptFor: MutableState<String?>
) = wallpaperPromptFor.value

private fun writeWallpaperPromptFor(
    wallpaperPromptFor: MutableState<String?>,
    value: String?
) {
    wallpaperPromptFor.value = value
}

private fun readImportJob(
    importJob: MutableState<Job?>
) = importJob.value

private fun writeImportJob(
    importJob: MutableState<Job?>,
    value: Job?
) {
    importJob.value = value
}

private fun readExitInProgress(
    exitInProgress: MutableState<Boolean>
) = exitInProgress.value

private fun writeExitInProgress(
    exitInProgress: MutableState<Boolean>,
    value: Boolean
) {
    exitInProgress.value = value
}

private fun readRecoveryReady(
    recoveryReady: MutableState<Boolean>
) = recoveryReady.value

private fun writeRecoveryReady(
    recoveryReady: MutableState<Boolean>,
    value: Boolean
) {
    recoveryReady.value = value
}

/**
 * Returns the latest collected value, or the initial true before the flow emits.
 */
private fun readWallpaperPromptShown(
    wallpaperPromptShown: State<Boolean>
) = wallpaperPromptShown.value

/** Shows a parse result: the preview on success, the error page otherwise. */
internal fun characterImportContentHandleResult(
    selected: SnapshotStateList<Int>,
    wrongPassphraseMsg: String,
    characters: MutableState<List<ImportedCharacter>>,
    progress: MutableState<CharacterImportProgress>,
    state: MutableState<ImportState>,
    errorMessage: MutableState<String?>,
    result: ImportResult
) {
    when (result) {
        is ImportResult.Success -> {
            // The list is replaced before the selection is rebuilt, so the selected indices refer
            // to the new list.
            writeCharacters(characters, result.characters)
            // Clearing first drops indices that belonged to an earlier list. Example: four
            // characters with completed {0, 2} end up with selection [1, 3].
            selected.clear()
            // Characters already imported from this source stay unselected
            selected.addAll(
                result.characters.indices.filter { index ->
                    index !in readProgress(progress).completedSourceIndices
                }
            )
            // Moving to PREVIEW also changes the title, through the title effect, to the singular
            // or counting text.
            writeState(state, ImportState.PREVIEW)
        }

        // A wrong passphrase goes to the error view, not back to the passphrase view.
        ImportResult.WrongPassphrase -> {
            writeErrorMessage(errorMessage, wrongPassphraseMsg)
            writeState(state, ImportState.ERROR)
        }

        is ImportResult.Error -> {
            // The codec's own message is shown as it is.
            writeErrorMessage(errorMessage, result.message)
            writeState(state, ImportState.ERROR)
        }
    }
}

private fun reparseExternal(
    bytes: ByteArray?,
    scope: CoroutineScope,
    format: MutableState<CharacterFormat>,
    characters: MutableState<List<ImportedCharacter>>,
    stripHtml: Boolean,
    formatName: Boolean
) {
    // Without bytes, no re-parse is started.
    val availableBytes = bytes ?: return
    scope.launch {
        // The detected format is read when the coroutine runs, and parsing stays on the Default
        // dispatcher.
        val result = withContext(Dispatchers.Default) {
            CharacterCodec.importExternal(availableBytes, stripHtml, formatName, readFormat(format))
        }
        // Only a success replaces the list, so a failed re-parse keeps the previous preview. The
        // selection is not rebuilt here, so selected indices keep their positions in the new list.
        if (result is ImportResult.Success) {
            characters.value = result.characters
        }
    }
}
