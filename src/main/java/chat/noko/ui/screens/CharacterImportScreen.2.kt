package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.CharacterCodec
import chat.noko.core.SettingsManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.error_generic
import chat.noko.shared.resources.import_btn_back
import chat.noko.shared.resources.import_btn_import_count
import chat.noko.shared.resources.import_btn_import_one
import chat.noko.shared.resources.import_btn_unlock
import chat.noko.shared.resources.import_format_cai
import chat.noko.shared.resources.import_format_nokc
import chat.noko.shared.resources.import_format_tavern
import chat.noko.shared.resources.import_format_tavern_json
import chat.noko.shared.resources.import_format_unknown
import chat.noko.shared.resources.import_importing
import chat.noko.shared.resources.import_opt_format_name
import chat.noko.shared.resources.import_opt_format_name_desc
import chat.noko.shared.resources.import_opt_strip_html
import chat.noko.shared.resources.import_opt_strip_html_desc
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
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.MediaDraftPhase
import chat.noko.ui.components.NokoCheckboxRow
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoSwitchRow
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.PassphraseField
import chat.noko.ui.components.WallpaperPromptDialog
import chat.noko.ui.components.rememberCharacterMediaDraft
import chat.noko.ui.motion.rememberShakeController
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoFieldShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.stringResource

// Keeps the import progress across recreation.
private val characterImportProgressSaver = Saver<CharacterImportProgress, String>(
    save = { Json.encodeToString(PersistedCharacterImportProgress(it.imported, it.failedReference)) },
    restore = { value ->
        try {
            // A malformed saved value returns null, which makes rememberSaveable fall back to a
            // fresh CharacterImportProgress instead of crashing on restore.
            val persisted = Json.decodeFromString<PersistedCharacterImportProgress>(value)
            CharacterImportProgress(persisted.imported, persisted.failedReference)
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }
)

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
    // Receives the handler to run when the user navigates back from the screen.
    registerBackHandler: ((() -> Unit) -> Unit)? = {},
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    var state by rememberSaveable { mutableStateOf(ImportState.DETECTING) }
    var format by rememberSaveable { mutableStateOf(CharacterCodec.CharacterFormat.UNKNOWN) }
    // Not saved across recreation. After recreation it stays empty until the detection effect runs
    // again, and handleResult then refills it and resets the selection.
    val characters = remember { mutableStateOf<List<CharacterCodec.ImportedCharacter>>(emptyList()) }
    // Holds indices into characters.value, saved as a plain List<Int>; handleResult replaces them
    // whenever a new list arrives.
    val selected = rememberSaveable(
        saver = listSaver<SnapshotStateList<Int>, Int>(save = { it.toList() }, restore = { it.toMutableStateList() })
    ) { mutableStateListOf<Int>() }
    var progress by rememberSaveable(stateSaver = characterImportProgressSaver) {
        mutableStateOf(CharacterImportProgress())
    }
    var errorMessage by rememberSaveable { mutableStateOf("") }
    var stripHtml by rememberSaveable { mutableStateOf(SettingsManager.isCharacterHtmlStripEnabled()) }
    var formatName by rememberSaveable { mutableStateOf(SettingsManager.isCharacterFormatNameEnabled()) }
    var passphrase by rememberSaveable { mutableStateOf("") }
    var passphraseError by rememberSaveable { mutableStateOf<String?>(null) }
    val shake = rememberShakeController()
    // Name of the imported character the wallpaper prompt is shown for.
    var wallpaperPromptFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saved. A job lost to recreation cannot be cancelled from here.
    var importJob by remember { mutableStateOf<Job?>(null) }
    // Set while leaving the screen; disables the action buttons.
    var exitInProgress by remember { mutableStateOf(false) }
    // Starts false on every composition entry, so detection always waits for the cleanup check in
    // the effect below.
    var recoveryReady by remember { mutableStateOf(false) }
    // The initial value true keeps the wallpaper prompt from being offered before the setting has
    // emitted.
    val wallpaperPromptShown by SettingsManager.wallpaperPromptShown.collectAsState(true)
    val cleanupMedia = rememberCharacterMediaDraft(
        characterImportCleanupKey(operationId),
        CharacterMediaDraftSnapshot(phase = MediaDraftPhase.EDITING),
    )
    // With bytes the tracked state wins; without bytes only the cleanup outcome decides.
    val displayedState = when {
        bytes != null -> state
        // Without bytes only the cleanup outcome decides what is shown.
        characterImportNeedsCleanup(cleanupMedia) -> ImportState.ERROR
        else -> ImportState.DETECTING
    }

    val selectedCount = selected.size
    val totalCount = characters.value.size
    val titleDetecting = stringResource(Res.string.import_title_detecting)
    val titleDecrypt = stringResource(Res.string.import_title_decrypt)
    val titleImportOne = stringResource(Res.string.import_title_import_one)
    val titleImportCountTemplate = stringResource(Res.string.import_title_import_count, selectedCount, totalCount)
    val titleFailed = stringResource(Res.string.import_title_failed)
    val unrecognizedMsg = stringResource(Res.string.import_unrecognized)
    val passphraseRequiredMsg = stringResource(Res.string.import_passphrase_required)
    val wrongPassphraseMsg = stringResource(Res.string.import_passphrase_wrong)
    val genericErrorMsg = stringResource(Res.string.error_generic)

    fun handleResult(result: CharacterCodec.ImportResult) {
        when (result) {
            is CharacterCodec.ImportResult.Success -> {
                characters.value = result.characters
                selected.clear()
                // A successful parse preselects every character, e.g. three characters give
                // selection [0, 1, 2].
                selected.addAll(result.characters.indices)
                progress = CharacterImportProgress()
                state = ImportState.PREVIEW
            }
            is CharacterCodec.ImportResult.WrongPassphrase -> {
                errorMessage = wrongPassphraseMsg
                state = ImportState.ERROR
            }
            is CharacterCodec.ImportResult.Error -> {
                errorMessage = result.message
                state = ImportState.ERROR
            }
        }
    }

    // Leaves the screen once the import job is stopped and the media cleanup succeeded.
    fun requestBack() {
        // Repeated back presses while an exit is running are ignored, so the cleanup is never
        // launched twice.
        if (exitInProgress) return
        exitInProgress = true
        scope.launch {
            // The import is stopped and awaited before the media is closed, so no import step can
            // touch the draft after close.
            importJob?.cancelAndJoin()
            importJob = null
            cleanupMedia.close()
            // The screen is left only if the cleanup finished. Otherwise the flag is cleared so
            // the user can press back again to retry.
            if (characterImportNeedsCleanup(cleanupMedia)) {
                exitInProgress = false
                errorMessage = genericErrorMsg
                state = ImportState.ERROR
            } else {
                onBack()
            }
        }
    }

    // The resolved strings are keys too, so the title follows a change of language as well as of
    // state and counts.
    LaunchedEffect(
        displayedState, totalCount, selectedCount, titleDetecting, titleDecrypt,
        titleImportOne, titleImportCountTemplate, titleFailed
    ) {
        onTitleChange?.invoke(
            when (displayedState) {
                ImportState.DETECTING -> titleDetecting
                ImportState.PASSPHRASE -> titleDecrypt
                // A single parsed character gets the singular title, whatever the selection.
                ImportState.PREVIEW, ImportState.IMPORTING ->
                    if (totalCount == 1) titleImportOne else titleImportCountTemplate
                ImportState.ERROR -> titleFailed
            }
        )
    }

    // Route the system back through the same handler the error screen's button uses.
    DisposableEffect(registerBackHandler) {
        // A null callback skips registration. The default lambda accepts the handler and drops it.
        registerBackHandler?.invoke { requestBack() }
        onDispose { }
    }

    // Without bytes, finish a cleanup-only recovery (unless recovery is still pending);
    // with bytes, allow detection to start.
    androidx.compose.runtime.LaunchedEffect(cleanupMedia, bytes, recoveryPending) {
        if (bytes == null) {
            // While recoveryPending is set nothing happens here. Otherwise a recovery that did not
            // come out clean turns into the generic error.
            if (!recoveryPending && !finishCleanupOnlyRecoveryIfClean(cleanupMedia, onComplete)) {
                // The cleanup did not finish: show the error.
                errorMessage = genericErrorMsg
                state = ImportState.ERROR
            }
            return@LaunchedEffect
        }
        // Leftover media from an earlier run blocks detection and shows the error instead.
        if (characterImportNeedsCleanup(cleanupMedia)) {
            errorMessage = genericErrorMsg
            state = ImportState.ERROR
        }
        // Set even after an error. The detection effect checks the cleanup again itself.
        recoveryReady = true
    }

    // Detect → (if nokc: passphrase) → parse, once recovery is ready.
    LaunchedEffect(bytes, recoveryReady) {
        val b = bytes ?: return@LaunchedEffect
        // Runs only after the recovery check and only while no cleanup is outstanding.
        if (!recoveryReady || characterImportNeedsCleanup(cleanupMedia)) return@LaunchedEffect
        // Detection and parsing run off the main thread because they work on the whole byte array.
        val detected = withContext(Dispatchers.Default) { detectCharacterFormat(b) }
        format = detected
        // The current toggle values are read once here. Changing a switch later does not re-run
        // this effect.
        val result = withContext(Dispatchers.Default) {
            importCharacterBytes(b, detected, stripHtml, formatName)
        }
        when {
            // A null result means the bytes could not be parsed without more input. For NOKC that
            // input is the passphrase; any other format is reported as unrecognized.
            result != null -> handleResult(result)
            detected == CharacterCodec.CharacterFormat.NOKC -> state = ImportState.PASSPHRASE
            else -> {
                errorMessage = unrecognizedMsg
                state = ImportState.ERROR
            }
        }
    }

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
            PassphraseField(
                value = passphrase,
                onValueChange = { passphrase = it; passphraseError = null },
                label = stringResource(Res.string.import_passphrase),
                shake = shake,
                isError = passphraseError != null,
                errorMessage = passphraseError
            )
            Button(
                onClick = {
                    if (passphrase.isEmpty()) {
                        passphraseError = passphraseRequiredMsg
                        shake.shake()
                        return@Button
                    }
                    val b = bytes ?: return@Button
                    haptics.tap()
                    state = ImportState.DETECTING
                    scope.launch {
                        val result = withContext(Dispatchers.Default) {
                            importCharacterBytes(b, CharacterCodec.CharacterFormat.NOKC, passphrase = passphrase)
                        }
                        // A null result for NOKC with a passphrase returns to the passphrase
                        // screen.
                        if (result != null) {
                            handleResult(result)
                        } else {
                            errorMessage = wrongPassphraseMsg
                            state = ImportState.PASSPHRASE
                        }
                    }
                },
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
            val formatLabel = stringResource(when (format) {
                CharacterCodec.CharacterFormat.TAVERN_PNG -> Res.string.import_format_tavern
                CharacterCodec.CharacterFormat.TAVERN_JSON -> Res.string.import_format_tavern_json
                CharacterCodec.CharacterFormat.CHARACTER_AI_JSON -> Res.string.import_format_cai
                CharacterCodec.CharacterFormat.NOKC -> Res.string.import_format_nokc
                else -> Res.string.import_format_unknown
            })
            Text(
                text = formatLabel,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // The HTML and name options are shown only for the Tavern and Character AI formats.
            // Each toggle is also stored in SettingsManager as the default for later imports.
            if (format == CharacterCodec.CharacterFormat.TAVERN_PNG ||
                format == CharacterCodec.CharacterFormat.TAVERN_JSON ||
                format == CharacterCodec.CharacterFormat.CHARACTER_AI_JSON) {
                NokoListGroup(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    NokoSwitchRow(
                        checked = stripHtml,
                        onCheckedChange = { haptics.tap(); stripHtml = it; scope.launch { applyHtmlStripPolicy(it) } },
                        label = stringResource(Res.string.import_opt_strip_html),
                        supporting = stringResource(Res.string.import_opt_strip_html_desc)
                    )
                    NokoSwitchRow(
                        checked = formatName,
                        onCheckedChange = { haptics.tap(); formatName = it; scope.launch { applyFormatNamePolicy(it) } },
                        label = stringResource(Res.string.import_opt_format_name),
                        supporting = stringResource(Res.string.import_opt_format_name_desc)
                    )
                }
            }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are addressed by index, matching the indices held in selected.
                items(totalCount) { index ->
                    val isSelected = index in selected
                    val summary = characters.value[index].summary
                    NokoListGroup(Modifier.fillMaxWidth()) {
                        NokoCheckboxRow(
                            checked = isSelected,
                            onCheckedChange = {
                                haptics.tap()
                                if (isSelected) selected.remove(index) else selected.add(index)
                            },
                            label = summary
                        )
                    }
                }
            }
            Button(
                onClick = {
                    haptics.tap()
                    val picked = selected.sorted().map { characters.value[it] }
                    progress = CharacterImportProgress()
                    state = ImportState.IMPORTING
                    importJob = scope.launch {
                        val success = withContext(Dispatchers.Default) {
                            importSelected(picked, cleanupMedia) {
                                // The callback adds the number it reports to the running count,
                                // e.g. 2 then 1 gives imported = 3.
                                progress = progress.copy(imported = progress.imported + it)
                            }
                        }
                        // Cleared before the checks so a later back press has no finished job to
                        // cancel.
                        importJob = null
                        if (characterImportNeedsCleanup(cleanupMedia)) {
                            errorMessage = genericErrorMsg
                            state = ImportState.ERROR
                        } else {
                            // Back on the preview after any batch. With failures the screen stays
                            // open and onComplete is not called.
                            state = ImportState.PREVIEW
                            if (success.failed == 0) {
                                // Offer the wallpaper only for a fully successful batch.
                                val name = success.imported.firstOrNull { it.avatar != null }?.name
                                if (!wallpaperPromptShown && name != null) {
                                    wallpaperPromptFor = name
                                } else {
                                    onComplete()
                                }
                            }
                        }
                    }
                },
                enabled = selected.isNotEmpty() && !characterImportNeedsCleanup(cleanupMedia) && !exitInProgress,
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(bottom = LocalNokoBottomBarInset.current)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(56.dp)
            ) {
                Text(
                    if (selectedCount == 1)
                        stringResource(Res.string.import_btn_import_one)
                    else
                        stringResource(Res.string.import_btn_import_count, selectedCount)
                )
            }
        }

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
                Text(
                    text = errorMessage,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.error
                )
                Button(
                    onClick = {
                        haptics.tap()
                        requestBack()
                    },
                    enabled = !exitInProgress,
                    shape = nokoFieldShape,
                ) {
                    Text(stringResource(Res.string.import_btn_back))
                }
            }
        }
    }
    // Wallpaper prompt after a successful import.
    wallpaperPromptFor?.let { name ->
        WallpaperPromptDialog(name) {
            // The dialog is cleared first so it is not shown again if the screen stays composed.
            wallpaperPromptFor = null
            // The screen closes once the prompt is dismissed.
            onComplete()
        }
    }
}
