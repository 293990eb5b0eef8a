package chat.noko.ui.screens.explore

import chat.noko.core.CharacterCodec
import chat.noko.core.SettingsManager
import chat.noko.ui.platform.PickedFile

/**
 * Parses a picked file as a character with [CharacterCodec], honouring
 * the HTML-strip and name-format settings from [SettingsManager].
 * Returns an error result carrying [unrecognizedMsg] when the file is
 * not recognized.
 */
internal fun importPickedFile(picked: PickedFile, unrecognizedMsg: String): CharacterCodec.ImportResult {
    val stripHtml = SettingsManager.isCharacterHtmlStripEnabled()
    val formatNames = SettingsManager.isCharacterFormatNameEnabled()
    // A null result from importExternal means the bytes were not recognized, and is turned into an
    // Error carrying unrecognizedMsg. Both settings are read on every call, so a change applies to
    // the next import.
    return CharacterCodec.importExternal(
        picked.bytes,
        stripHtml,
        formatNames,
    ) ?: CharacterCodec.ImportResult.Error(unrecognizedMsg)
}
