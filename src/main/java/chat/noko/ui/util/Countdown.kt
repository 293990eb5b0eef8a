/*
 * Counts down once per second in a coroutine tied to the composition.
 */
package chat.noko.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * A 1 Hz countdown returning the whole seconds left, from [seconds] down to 0.
 */
@Composable
fun rememberCountdown(seconds: Int): Int {
    // remember has no key, so later changes to seconds are ignored. If seconds is 0 or less, the
    // loop never runs and that value is returned unchanged.
    var remaining by remember { mutableStateOf(seconds) }
    LaunchedEffect(Unit) {
        while (remaining > 0) {
            delay(1000)
            remaining--
        }
    }
    return remaining
}
