package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.auth.AuthManager

// Credits count as landed once the balance is above the baseline taken before checkout.
internal suspend fun awaitCreditsLanded(pollBaseline: MutableState<Long>): Boolean {
    // A failed fetch yields null, so a network error reads as not landed rather than throwing out
    // of the poll.
    val fresh = runCatching { AuthManager.fetchUsage(force = true) }.getOrNull()
    return fresh != null && fresh.credit_micros > pollBaseline.value
}
