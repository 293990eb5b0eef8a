/*
 * Draws a PIN screen for unlocking, creating or confirming a PIN. The typed digits stay local, and
 * the full PIN goes to the caller once it reaches the chosen length. The caller reports failure by
 * passing error text and raising errorNonce, which clears the entry and shakes the pad. A positive
 * lockedRemainingMs starts a countdown that disables the pad until it runs out. Create mode can
 * show a length picker over PIN_LENGTHS, and Unlock mode can show a forgot button.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import chat.noko.core.PIN_LENGTHS
import chat.noko.core.SettingsManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.pin_attempts_left
import chat.noko.shared.resources.pin_confirm_subtitle
import chat.noko.shared.resources.pin_confirm_title
import chat.noko.shared.resources.pin_create_subtitle
import chat.noko.shared.resources.pin_create_title
import chat.noko.shared.resources.pin_length_digits
import chat.noko.shared.resources.pin_locked_for
import chat.noko.shared.resources.pin_unlock_forgot
import chat.noko.shared.resources.pin_unlock_subtitle
import chat.noko.shared.resources.pin_unlock_title
import chat.noko.ui.components.NokoToggleButton
import chat.noko.ui.components.NokoToggleButtonGroup
import chat.noko.ui.components.PinPad
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.platform.rememberNokoHaptics

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun PinLockScreen(
    mode: PinScreenMode,
    length: Int,
    onLengthChange: ((Int) -> Unit)? = null,
    error: String?,
    errorNonce: Int,
    lockedRemainingMs: Long,
    onPin: (String) -> Unit,
    onForgot: (() -> Unit)? = null,
    /** Tries left before the next lockout; null hides the count. */
    attemptsLeft: Int? = null,
) {
    // Holds the digits typed so far; onDigit keeps it from growing past length.
    var entered by remember { mutableStateOf("") }
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(false)
    // Keyed on lockedRemainingMs, so each new value from the caller restarts the local countdown
    // from that value instead of the stale one.
    var remainingMs by remember(lockedRemainingMs) { mutableStateOf(lockedRemainingMs) }
    // The first composition with nonce 0 leaves the entry alone; each later nonce change, one per
    // reported error, wipes the typed digits.
    LaunchedEffect(errorNonce) { if (errorNonce > 0) entered = "" }
    // Switching mode, for example Create to Confirm, starts the new step with an empty entry.
    LaunchedEffect(mode) { entered = "" }
    LaunchedEffect(length) { entered = "" }
    LaunchedEffect(lockedRemainingMs) {
        // Ticks down in 1000 ms steps, so it can end below zero: 2500 becomes 1500, then 500, then
        // -500, which counts as unlocked. A changed lockedRemainingMs cancels this loop and starts
        // a new one.
        while (remainingMs > 0L) { delay(1000); remainingMs -= 1000 }
    }

    // Being locked picks the subtitle text, hides the attempts count and disables the pad.
    val locked = remainingMs > 0L

    // One label per entry of PIN_LENGTHS, in the same order, so the toggle loop can look labels up
    // by index.
    val lengthLabels = PIN_LENGTHS.map { l ->
        stringResource(Res.string.pin_length_digits, l)
    }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                when (mode) {
                    PinScreenMode.Unlock -> stringResource(Res.string.pin_unlock_title)
                    PinScreenMode.Create -> stringResource(Res.string.pin_create_title)
                    PinScreenMode.Confirm -> stringResource(Res.string.pin_confirm_title)
                },
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                when {
                    locked -> stringResource(Res.string.pin_locked_for, lockLabel(remainingMs))
                    error != null -> error
                    else -> when (mode) {
                        PinScreenMode.Unlock -> stringResource(Res.string.pin_unlock_subtitle)
                        PinScreenMode.Create -> stringResource(Res.string.pin_create_subtitle)
                        PinScreenMode.Confirm -> stringResource(Res.string.pin_confirm_subtitle)
                    }
                },
                style = MaterialTheme.typography.bodyMedium,
                color = if (locked || error != null) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // The count is hidden while locked and when attemptsLeft is null or zero.
            if (!locked && attemptsLeft != null && attemptsLeft > 0) {
                Text(
                    pluralStringResource(Res.plurals.pin_attempts_left, attemptsLeft, attemptsLeft),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The picker appears only in Create mode and only when the caller can accept a new
            // length.
            if (onLengthChange != null && mode == PinScreenMode.Create) {
                Spacer(Modifier.height(20.dp))
                NokoToggleButtonGroup {
                    PIN_LENGTHS.forEachIndexed { idx, l ->
                        val label = lengthLabels[idx]
                        // Only checking a button reports a length, so tapping the already selected
                        // one leaves the selection unchanged.
                        NokoToggleButton(
                            checked = l == length,
                            onCheckedChange = { if (it) onLengthChange(l) },
                            position = nokoButtonPositionForIndex(
                                idx,
                                PIN_LENGTHS.size,
                            ),
                            label = label,
                        ) { Text(label, maxLines = 1) }
                    }
                }
            }

            Spacer(Modifier.height(32.dp))
            PinPad(
                entered = entered,
                length = length,
                shakeNonce = errorNonce,
                enabled = !locked,
                reduceMotion = reduceMotion,
                onDigit = { d ->
                    if (entered.length < length) {
                        entered += d
                        // onPin fires once, when the last digit lands. The full entry then stays
                        // on screen until a backspace or a change of nonce, mode or length clears
                        // it.
                        if (entered.length == length) {
                            onPin(entered)
                        }
                    }
                },
                onBackspace = { entered = entered.dropLast(1) },
            )

            if (onForgot != null && mode == PinScreenMode.Unlock) {
                Spacer(Modifier.height(24.dp))
                // Haptics are remembered inside this branch, so they exist only while the forgot
                // button is shown.
                val forgotHaptics = rememberNokoHaptics()
                TextButton(onClick = {
                    forgotHaptics.tap()
                    onForgot()
                }) {
                    Text(stringResource(Res.string.pin_unlock_forgot))
                }
            }
        }
    }
}

// Rounds up to whole seconds, and to whole minutes from one minute on.
private fun lockLabel(remainingMs: Long): String {
    // Adding 999 before dividing rounds up to seconds: 1 ms and 1000 ms both give 1, and 1001 ms
    // gives 2.
    val s = ((remainingMs + 999) / 1000).toInt()
    // 59 s reads "59s", 60 s reads "1m" and 61 s reads "2m".
    return if (s >= 60) "${(s + 59) / 60}m" else "${s}s"
}
