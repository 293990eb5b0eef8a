package chat.noko.ui.platform

/**
 * A success only counts when it was started in the current background generation.
 */
internal fun biometricSuccessMatchesBackgroundGeneration(
    attemptGeneration: Long,
    currentGeneration: Long,
): Boolean = attemptGeneration == currentGeneration
