/*
 * The events NokoHaptics.perform can play; Confirm is the only one defined.
 */
package chat.noko.ui.platform

/** Haptic events played through [NokoHaptics.perform]. */
enum class NokoHapticEvent {
    Confirm,
}
