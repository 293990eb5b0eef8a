package chat.noko.ui.util

/**
 * Adds "/" separators to date digits as the user types.
 * Expects a digit string (0–8 chars). Returns "NN/NN/NNNN" with incomplete parts.
 *
 * Examples:
 *   ""         → ""
 *   "1"        → "1"
 *   "12"       → "12"
 *   "122"      → "12/2"
 *   "1225"     → "12/25"
 *   "12252"    → "12/25/2"
 *   "12252024" → "12/25/2024"
 */
object DateMask {
    // 2 + 2 + 4 digits = 8 digits
    const val DIGITS = 8
    private const val SEP = '/'

    fun format(digits: String): String {
        // Clamp to our 8-char format.
        val d = digits.take(DIGITS)
        return buildString {
            d.forEachIndexed { i, c ->
                when (i) {
                    // Separators go before the third and fifth digits, never at the end, so "12"
                    // stays "12" rather than "12/".
                    2, 4 -> append(SEP)
                }
                append(c)
            }
        }
    }

    /** Position in digit string → position in formatted string (separator takes space). */
    fun originalToTransformed(offset: Int): Int = when {
        // Digits 0 and 1 sit before any separator, so the offset is unchanged; offset 2 maps to 3,
        // past the first "/".
        offset <= 1 -> offset
        offset <= 3 -> offset + 1
        else -> offset + 2
    }

    /**
     * Inverse of originalToTransformed: formatted offsets 3..5 sit after one "/", so "12/25"
     * offset 5 maps back to digit offset 4.
     */
    fun transformedToOriginal(offset: Int): Int = when {
        offset <= 2 -> offset
        offset <= 5 -> offset - 1
        else -> offset - 2
    }
}
