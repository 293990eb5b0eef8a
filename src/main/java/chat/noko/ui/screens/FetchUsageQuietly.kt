package chat.noko.ui.screens

import chat.noko.core.auth.AuthManager

// Fetch usage, ignoring any failure.
internal suspend fun fetchUsageQuietly() {
    // The Result is dropped, so callers never learn whether the fetch succeeded or why it failed.
    runCatching { AuthManager.fetchUsage(true) }
}
