/*
 * Ways a character-import read attempt can end.
 */
package chat.noko.ui

internal enum class CharacterImportReadTerminal {
    COMPLETED,
    TIMED_OUT,
}
