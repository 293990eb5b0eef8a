/*
 * Runs the passphrase import on Dispatchers.Default, then routes the result: a wrong passphrase
 * keeps the user on passphrase entry with an error and shake; anything else goes to
 * characterImportContentHandleResult.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import chat.noko.core.CharacterCodec
import chat.noko.ui.motion.ShakeController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitPassphrase(
    passChars: CharArray,
    wrongPassphraseMsg: String,
    shake: ShakeController,
    availableBytes: ByteArray,
    state: MutableState<ImportState>,
    passphraseError: MutableState<String?>,
    selected: SnapshotStateList<Int>,
    characters: MutableState<List<CharacterCodec.ImportedCharacter>>,
    progress: MutableState<CharacterImportProgress>,
    errorMessage: MutableState<String?>,
) {
    val r =
        try {
            // An exception from the import still wipes the passphrase, then propagates out of this
            // function unhandled.
            withContext(Dispatchers.Default) { importWithPassphrase(availableBytes, passChars) }
        } finally {
            // Wipe the passphrase whether or not the import succeeded.
            passChars.fill('\u0000')
        }

    if (r is CharacterCodec.ImportResult.WrongPassphrase) {
        state.value = ImportState.PASSPHRASE
        passphraseError.value = wrongPassphraseMsg
        shake.reject()
    } else {
        // Every other result type is delegated, along with wrongPassphraseMsg and the selection,
        // characters, progress and error state.
        characterImportContentHandleResult(selected, wrongPassphraseMsg, characters, progress, state, errorMessage, r)
    }
}
