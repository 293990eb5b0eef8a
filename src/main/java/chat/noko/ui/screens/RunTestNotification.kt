package chat.noko.ui.screens

import androidx.compose.runtime.MutableIntState

import chat.noko.ui.platform.NotificationPermission
import chat.noko.ui.platform.StreamNotifier

import kotlinx.coroutines.delay

// Counts down five seconds, then posts a test notification.
private suspend fun runTestNotification(
    notifPermission: NotificationPermission,
    notifier: StreamNotifier,
    notifCountdown: MutableIntState,
) {
    // Ask for permission first if needed; stop if it is denied.
    if (notifPermission.needsPrompt()) {
        val granted = notifPermission.request()
        // A denied request returns before the countdown starts, so the counter is never touched.
        if (!granted) return
    }
    // Counts 5, 4, 3, 2, 1, holding each value about one second.
    for (n in 5 downTo 1) {
        notifCountdown.intValue = n
        delay(1000)
    }
    // Zero marks the countdown as finished just before the notification is posted.
    notifCountdown.intValue = 0
    notifier.show(
        "treatments-test",
        "Treatment",
        "Test stream-complete notification \uD83D\uDEE0",
        null,
    )
}
