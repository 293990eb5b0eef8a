package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.core.CharacterCodec.CharacterFormat
import chat.noko.core.CharacterCodec.ImportResult
import chat.noko.core.CharacterCodec.ImportedCharacter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    errorMessage: MutableState<String>
) = errorMessage.value

private fun writeErrorMessage(
    errorMessage: MutableState<String>,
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
    passphraseError: MutableState<String>
) = passphraseError.value

private fun writePassphraseError(
    passphraseError: MutableState<String>,
    value: String
) {
    passphraseError.value = value
}

private fun readWallpaperPromptFor(
    wallpaperPromptFor: MutableState<String>
) = wallpaperPromptFor.value

private fun writeWallpaperPromptFor(
    wallpaperPromptFor: MutableState<String>,
    value: String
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

private fun readWallpaperPromptShown(
    wallpaperPromptShown: State<Boolean>
) = wallpaperPromptShown.value

private fun handleResult(
    selected: SnapshotStateList<Int>,
    wrongPassphraseMsg: String,
    characters: MutableState<List<ImportedCharacter>>,
    progress: MutableState<CharacterImportProgress>,
    state: MutableState<ImportState>,
    errorMessage: MutableState<String>,
    result: ImportResult
) {
    when (result) {
        is ImportResult.Success -> {
            writeCharacters(characters, result.characters)
            // The list is cleared before refilling so no index from an earlier parse survives.
            // Indices refer to result.characters, which was just stored above.
            selected.clear()
            // Characters already imported from this source stay unselected
            selected.addAll(
                result.characters.indices.filter { index ->
                    index !in readProgress(progress).completedSourceIndices
                }
            )
            // PREVIEW is set only after characters and selection are both updated, so the preview
            // never shows a stale list.
            writeState(state, ImportState.PREVIEW)
        }

        ImportResult.WrongPassphrase -> {
            // The message comes from the caller because WrongPassphrase carries no text of its
            // own.
            writeErrorMessage(errorMessage, wrongPassphraseMsg)
            writeState(state, ImportState.ERROR)
        }

        is ImportResult.Error -> {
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
    // With no bytes there is nothing to parse again, so the call does nothing and launches no
    // coroutine.
    val availableBytes = bytes ?: return
    scope.launch {
        // Parsing runs on the Default dispatcher. withContext then resumes on the scope's
        // dispatcher, so the state write below happens there.
        val result = withContext(Dispatchers.Default) {
            // The format is read when the coroutine runs, not when this function is called.
            // stripHtml and formatName are fixed at call time. No passphrase is passed.
            CharacterImportPlanner.parseResult(
                bytes = availableBytes,
                passphrase = null,
                format = readFormat(format),
                stripHtml = stripHtml,
                formatName = formatName
            )
        }
        // Any non-success result is dropped, so the current list, state and error message stay as
        // they were.
        if (result is ImportResult.Success) {
            characters.value = result.characters
        }
    }
}
