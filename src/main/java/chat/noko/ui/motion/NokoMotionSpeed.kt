/*
 * Selects the fast, default or slow MotionScheme spec in NokoMotion.
 */
package chat.noko.ui.motion

enum class NokoMotionSpeed {
    FAST,
    DEFAULT,
    SLOW,
}
