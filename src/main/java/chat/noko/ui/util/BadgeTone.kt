/*
 * Color role a badge is drawn with, chosen in badgeVisual.
 */
package chat.noko.ui.util

enum class BadgeTone { PRIMARY, SECONDARY, TERTIARY, ERROR }
