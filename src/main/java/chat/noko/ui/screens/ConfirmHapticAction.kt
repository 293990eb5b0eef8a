/*
 * Adapts NokoHaptics.confirm into a () -> Unit callback, calling it once per invoke.
 */
package chat.noko.ui.screens

import chat.noko.ui.platform.NokoHaptics

class ConfirmHapticAction(
    private val haptics: NokoHaptics,
) : () -> Unit {
    override fun invoke() = haptics.confirm()
}
