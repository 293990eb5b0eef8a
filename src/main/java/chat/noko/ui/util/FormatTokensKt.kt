@file:JvmName("FormatTokensKt")

package chat.noko.ui.util

/**
 * Compact token-count display. Below 1K renders exact, below 10K as one-decimal "K",
 * below 1M as whole "K", from 1M as one-decimal "M". Truncates (doesn't round):
 * "1.9K" for 1999.
 */
fun formatTokens(n: Long): String =
    when {
        // Multiply by 10, truncate, divide by 10 to keep one decimal without rounding: 1_990_000
        // gives 1.9M.
        n >= 1_000_000 -> "${(n / 1_000_000.0 * 10).toInt() / 10.0}M"
        // Integer division drops the remainder: 15_999 shows as "15K".
        n >= 10_000 -> "${n / 1000}K"
        n >= 1_000 -> "${(n / 1000.0 * 10).toInt() / 10.0}K"
        else -> "$n"
    }
