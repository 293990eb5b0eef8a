package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.UsageSnapshot

/** Refreshes the usage snapshot, keeping the previous one if the fetch fails. */
suspend fun refreshUsageSnapshot(snapshotState: MutableState<UsageSnapshot?>) {
    // Any exception from fetchUsage, including cancellation, becomes null here, so a failed fetch
    // falls back to the current snapshot.
    val fresh = runCatching { AuthManager.fetchUsage() }.getOrNull()
    snapshotState.value = fresh ?: snapshotState.value
}
