@file:JvmName("NokoHapticsKt")

package chat.noko.ui.platform

/**
 * Plays [NokoHaptics.toggleOn] when turning on and [NokoHaptics.toggleOff] when turning off.
 */
fun NokoHaptics.toggle(on: Boolean) {
    // Picks the haptic that matches the new toggle state.
    if (on) toggleOn() else toggleOff()
}
