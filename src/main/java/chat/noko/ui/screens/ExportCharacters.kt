/*
 * Exports the characters with the passphrase into a .nokc file saved through the picker, then
 * confirms with haptics and clears the pending export list.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.CharacterCodec
import chat.noko.model.PersonaEntry
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.NokoHaptics

internal suspend fun exportCharacters(
    targets: List<PersonaEntry>,
    passChars: CharArray,
    picker: FilePicker,
    safeName: String,
    haptics: NokoHaptics,
    exportTargets: MutableState<List<PersonaEntry>>
) {
    try {
        val bytes = CharacterCodec.exportToNokcBytes(targets, passChars)
        picker.saveFile("$safeName.nokc", bytes)
    } finally {
        // Runs even if encoding or saving throws and overwrites the passphrase in place. An
        // exception then skips both the confirm and the list reset.
        passChars.fill(' ')
    }
    haptics.confirm()
    exportTargets.value = emptyList()
}
