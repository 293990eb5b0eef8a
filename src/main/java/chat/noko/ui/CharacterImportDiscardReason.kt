/*
 * Reasons a collector reports when dropping an import: oversize, timeout, unreadable.
 */
package chat.noko.ui

enum class CharacterImportDiscardReason {
    OVERSIZE,
    TIMEOUT,
    UNREADABLE
}
