package chat.noko.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import chat.noko.model.nokoJson
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.runCleanupOnlyExit
import chat.noko.ui.motion.ShakeController
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.toggle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

@Composable
fun CharacterImportScreen(
    operationId: String,
    bytes: ByteArray?,
    recoveryPending: Boolean,
    onBack: () -> Unit,
    registerBackHandler: (() -> Unit) -> Unit = {},
) {
    var importTitle by remember { mutableStateOf("") }
    // Falls back to onBack until the content registers its own handler.
    var contentBackHandler by remember { mutableStateOf(onBack) }
    // Back presses go to whatever handler the content has registered.
    val requestBack = { contentBackHandler() }
    DisposableEffect(registerBackHandler) {
        registerBackHandler(requestBack)
        onDispose { registerBackHandler {} }
    }
    Scaffold(
        topBar = {
            TopBarWithBack(
                title = importTitle,
                onBack = requestBack,
            )
        },
    ) { padding ->
        CharacterImportContent(
            operationId = operationId,
            bytes = bytes,
            recoveryPending = recoveryPending,
            onTitleChange = { importTitle = it },
            onBack = onBack,
            onRecoveryBack = onBack,
            registerBackHandler = { contentBackHandler = it },
            modifier = Modifier.padding(top = padding.calculateTopPadding()),
        )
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
    errorMessage: MutableState<String>,
    state: MutableState<ImportState>,
) {
    // Repeated back presses are ignored while an exit is running, so only one cancel-and-cleanup
    // runs at a time.
    if (exitInProgress.value) return
    exitInProgress.value = true
    scope.launch {
        // Waits until the import job has really stopped, so the cleanup below cannot race with
        // media the import is still staging.
        importJob.value?.cancelAndJoin()
        importJob.value = null
        val clean = runCleanupOnlyExit(
            characterImportNeedsCleanup(cleanupMedia),
            { cleanupMedia.discard() },
            onBack,
        )
        // The flag is cleared even when cleanup fails, so the user can press back again to retry.
        exitInProgress.value = false
        // When cleanup is not clean, the screen stays open and shows the generic error instead.
        if (!clean) {
            errorMessage.value = genericErrorMsg
            state.value = ImportState.ERROR
        }
    }
}

/**
 * Progress is stored as a JSON string so it fits in saved instance state.
 */
private val characterImportProgressSaver: Saver<CharacterImportProgress, String> = Saver(
    save = { nokoJson.encodeToString(CharacterImportProgress.serializer(), it) },
    restore = { nokoJson.decodeFromString(CharacterImportProgress.serializer(), it) },
)

/**
 * Saves a plain list copy and rebuilds an observable state list on restore.
 */
private fun <T : Any> snapshotListSaver(): Saver<SnapshotStateList<T>, Any> = listSaver(
    save = { list -> list.toList() },
    restore = { list -> list.toMutableStateList() },
)

private fun DisposableEffectScope.registerContentBackHandler(
    registerBackHandler: (() -> Unit) -> Unit,
    scope: CoroutineScope,
    exitInProgress: MutableState<Boolean>,
    cleanupMedia: CharacterMediaDraft,
    onBack: () -> Unit,
    genericErrorMsg: String,
    importJob: MutableState<Job?>,
    errorMessage: MutableState<String>,
    state: MutableState<ImportState>,
): DisposableEffectResult {
    registerBackHandler {
        requestBack(scope, exitInProgress, cleanupMedia, onBack, genericErrorMsg, importJob, errorMessage, state)
    }
    // Installs an empty handler on dispose so a back press never reaches disposed content.
    return onDispose { registerBackHandler {} }
}

private fun onPassphraseChange(
    passphrase: MutableState<String>,
    passphraseError: MutableState<String?>,
    value: String,
) {
    passphrase.value = value
    // Any edit clears the previous error.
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
    selected: SnapshotStateList<Boolean>,
    characters: MutableState<List<ImportCharacterDraft?>?>,
    progress: MutableState<CharacterImportProgress>,
    errorMessage: MutableState<String>,
) {
    // A blank passphrase only shakes and shows an error; no import is launched.
    if (passphrase.value.isBlank()) {
        passphraseError.value = passphraseRequiredMsg
        shake.reject()
        return
    }
    haptics.tap()
    val availableBytes = bytes ?: return
    // The passphrase leaves the text state as a char array and the field is cleared.
    val passChars = passphrase.value.toCharArray()
    // The field is cleared before the import starts, so the text state no longer holds the
    // passphrase.
    passphrase.value = ""
    passphraseError.value = null
    state.value = ImportState.DETECTING
    scope.launch {
        importEncryptedCharacters(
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

private fun onStripHtmlChange(
    haptics: NokoHaptics,
    scope: CoroutineScope,
    stripHtml: MutableState<Boolean>,
    formatName: MutableState<Boolean>,
    bytes: ByteArray?,
    format: MutableState<CharacterFormat?>,
    characters: MutableState<List<ImportCharacterDraft?>?>,
    value: Boolean,
) {
    stripHtml.value = value
    haptics.toggle(value)
    // The preference is saved in the background; reparsing does not wait for it.
    scope.launch { saveStripHtmlPreference(value) }
    reparseExternal(bytes, scope, format, characters, value, formatName.value)
}
