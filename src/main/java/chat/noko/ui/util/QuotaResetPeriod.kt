package chat.noko.ui.util

/**
 * Whether the active quota dimension resets on a short rolling window
 * or a calendar-weekly cycle.
 */
enum class QuotaResetPeriod { WINDOW, WEEKLY }
