/*
 * Outcomes for acknowledging a character import: pop, promote, or stale.
 */
package chat.noko.ui

internal enum class CharacterImportAcknowledgeDecision {
    POP,
    PROMOTE,
    STALE
}
