package chat.noko.ui

/**
 * Result of offering a URI to the handoff queues.
 */
enum class CharacterImportOfferResult {
    ENQUEUED,
    DUPLICATE,
    OVERFLOW,
    INVALID
}
