package chat.noko.core

/**
 * Decides whether a first message is too short to count as a real start.
 */
object MessageEffortClassifier {
    /** Below this (trimmed) code-point count the first message reads as a nudge, not a real start. */
    const val MIN_FIRST_MESSAGE_CODEPOINTS: Int = 25

    /** True when [text] is empty or below [MIN_FIRST_MESSAGE_CODEPOINTS]. */
    fun isLowEffortFirstMessage(text: String): Boolean {
        // Surrounding whitespace never counts toward the minimum, so a message of only spaces is
        // treated as empty.
        val trimmed = text.trim()
        // Empty input short-circuits before the code-point scan.
        if (trimmed.isEmpty()) return true
        // Code-point count, not UTF-16 units.
        return NokoGuard.codePointsOf(trimmed).size < MIN_FIRST_MESSAGE_CODEPOINTS
    }
}
