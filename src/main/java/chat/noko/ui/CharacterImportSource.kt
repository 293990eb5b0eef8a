/*
 * Marks the import source as none, internal or external.
 */
package chat.noko.ui

internal enum class CharacterImportSource {
    NONE,
    INTERNAL,
    EXTERNAL,
}
