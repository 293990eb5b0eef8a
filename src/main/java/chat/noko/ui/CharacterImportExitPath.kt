/*
 * Exit routes from the import; every one is decided identically.
 */
package chat.noko.ui

internal enum class CharacterImportExitPath {
    SCREEN,
    ORDINARY_BACK,
    WIDE_BACK,
    PREDICTIVE_BACK
}
