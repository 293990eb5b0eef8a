/*
 * Lists the six app icon variants that AppIconController selects and previews.
 */
package chat.noko.ui.platform

enum class AppIconChoice {
    ORIGINAL,
    MANGA,
    STICKERS,
    WAVES,
    ACTION,
    POP,
}
