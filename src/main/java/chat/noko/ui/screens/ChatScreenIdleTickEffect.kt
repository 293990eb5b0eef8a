package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.BreakReminder
import kotlinx.coroutines.delay

/** Minute tick for the idle watcher: a counter we advance ourselves, not epoch-ms. */
internal suspend fun chatScreenIdleTickEffect(lastSeenTick: MutableState<Int>) {
    // Runs until the effect is cancelled, bumping the counter once a minute.
    while (true) {
        // Sixty seconds; the counter measures whole minutes since the effect started.
        delay(BreakReminder.TICK_MS)
        // Read and write are separate calls, so the increment is not atomic against another
        // writer.
        val tick = lastSeenTick.value
        // An Int counting minutes will not overflow for thousands of years of uptime.
        lastSeenTick.value = tick + 1
    }
}
