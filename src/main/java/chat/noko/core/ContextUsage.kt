package chat.noko.core

import kotlin.ranges.coerceIn

/**
 * How much of the model's context window the chat currently occupies.
 */
data class ContextUsage(val used: Long, val budget: Long) {
    /**
     * Zero or negative budget gives 0; overuse clamps, e.g. 12000 of 8000 gives 1.
     */
    val fraction: Float
        get() = if (budget <= 0L) 0f else (used.toFloat() / budget.toFloat()).coerceIn(0f, 1f)
}
