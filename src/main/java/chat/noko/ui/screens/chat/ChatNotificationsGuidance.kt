/*
 * Enables stream notifications only after the permission request reports success, but disables
 * them at once without asking for anything.
 */
package chat.noko.ui.screens.chat

import chat.noko.core.SettingsManager
import chat.noko.ui.platform.NokoHaptics
import chat.noko.ui.platform.NotificationPermission

internal suspend fun chatNotificationsGuidance(
    enabled: Boolean,
    notificationPermission: NotificationPermission,
    haptics: NokoHaptics,
) {
    if (enabled) {
        // Suspends until the request returns a result; a refusal skips both the haptic and the
        // setting.
        val granted = notificationPermission.request()
        // Haptic + setting commit only when permission is granted.
        if (granted) {
            haptics.toggleOn()
            SettingsManager.setNokoPolkitStreamNotifications(true)
        }
    } else {
        // Turning off needs no permission, so the haptic and setting change happen at once.
        haptics.toggleOff()
        SettingsManager.setNokoPolkitStreamNotifications(false)
    }
}
