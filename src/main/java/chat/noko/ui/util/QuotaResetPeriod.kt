package chat.noko.ui.util

/**
 * Whether the active quota dimension resets with the short fixed window
 * or the weekly one (both aligned to the epoch, not to the calendar).
 */
enum class QuotaResetPeriod { WINDOW, WEEKLY }
