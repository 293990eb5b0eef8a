/*
 * Desktop version of the notification permission check. Every query reports that permission is
 * granted, so callers never need to prompt, and request returns true at once.
 * rememberNotificationPermission keeps one instance per composition.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Desktop needs no permission to notify: it is always granted and never prompts.
 */
class NotificationPermission {
    fun isGranted(): Boolean = true

    fun needsPrompt(): Boolean = false

    suspend fun request(): Boolean = true
}

@Composable
fun rememberNotificationPermission(): NotificationPermission = remember { NotificationPermission() }
