/*
 * Holds the limits for character imports and the pure decisions about which import source is
 * active and how leaving an import is acknowledged. The source choice feeds the acknowledgement:
 * the exit path is matched first, then the expected id is checked against the active one, then the
 * source picks the outcome.
 */
@file:JvmName("CharacterImportHandoffKt")

package chat.noko.ui

/**
 * This is 64 MiB, that is 64 * 1024 * 1024 bytes.
 */
internal const val CHARACTER_IMPORT_MAX_BYTES = 67108864
internal const val CHARACTER_IMPORT_READ_TIMEOUT_SECONDS = 60L
internal const val CHARACTER_IMPORT_URI_QUEUE_MAX = 16
internal const val CHARACTER_IMPORT_SEEN_ID_MAX = 64
internal const val CHARACTER_IMPORT_EVENT_ID_MAX_CHARS = 128
internal const val CHARACTER_IMPORT_URI_MAX_CHARS = 4096

/**
 * The range is inclusive, so 0 and exactly 67108864 pass, while -1 or 67108865 fail.
 */
internal fun characterImportSizeAllowed(size: Int): Boolean = size in 0..CHARACTER_IMPORT_MAX_BYTES

internal fun currentCharacterImportSource(
    internalImportBytes: ByteArray?,
    externalImportRequest: CharacterImportRequest?
): CharacterImportSource = when {
    // Internal bytes take priority, so when both are present the external request is ignored here.
    internalImportBytes != null -> CharacterImportSource.INTERNAL
    externalImportRequest != null -> CharacterImportSource.EXTERNAL
    else -> CharacterImportSource.NONE
}

internal fun decideCharacterImportAcknowledgement(
    path: CharacterImportExitPath,
    expectedId: String,
    activeId: String?,
    activeSource: CharacterImportSource,
    acknowledgeExternal: (String) -> CharacterImportAcknowledgeDecision
): CharacterImportAcknowledgeDecision = when (path) {
    CharacterImportExitPath.SCREEN,
    CharacterImportExitPath.ORDINARY_BACK,
    CharacterImportExitPath.WIDE_BACK,
    CharacterImportExitPath.PREDICTIVE_BACK ->
        decideCharacterImportAcknowledgement(expectedId, activeId, activeSource, acknowledgeExternal)
}

private fun decideCharacterImportAcknowledgement(
    expectedId: String,
    activeId: String?,
    activeSource: CharacterImportSource,
    acknowledgeExternal: (String) -> CharacterImportAcknowledgeDecision
): CharacterImportAcknowledgeDecision {
    if (expectedId != activeId) return CharacterImportAcknowledgeDecision.STALE
    return when (activeSource) {
        CharacterImportSource.INTERNAL -> CharacterImportAcknowledgeDecision.POP
        // Only the external case consults the callback; an internal import pops without it.
        CharacterImportSource.EXTERNAL -> acknowledgeExternal(expectedId)
        CharacterImportSource.NONE -> CharacterImportAcknowledgeDecision.STALE
    }
}
