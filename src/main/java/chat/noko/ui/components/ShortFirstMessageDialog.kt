/*
 * Shows a confirmation dialog warning about a short first message, with body text, a label, three
 * example lines and a "don't show again" checkbox row. The checkbox value lives only in local
 * remembered state and starts false. It is read when confirm fires, so onConfirm receives it,
 * while onDismiss gets nothing. Row clicks and Checkbox taps both compute the new value, pass it
 * to haptics, then store it.
 */
package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.chat_warn_short_first_body
import chat.noko.shared.resources.chat_warn_short_first_dont_show
import chat.noko.shared.resources.chat_warn_short_first_edit
import chat.noko.shared.resources.chat_warn_short_first_example_1
import chat.noko.shared.resources.chat_warn_short_first_example_2
import chat.noko.shared.resources.chat_warn_short_first_example_3
import chat.noko.shared.resources.chat_warn_short_first_examples_label
import chat.noko.shared.resources.chat_warn_short_first_send_anyway
import chat.noko.shared.resources.chat_warn_short_first_title
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.toggle
import org.jetbrains.compose.resources.stringResource

/**
 * Soft warning shown when the user is about to start a chat with a thin
 * first message. Reports through [onConfirm] whether they want to skip the
 * warning in future.
 */
@Composable
fun ShortFirstMessageDialog(
    onConfirm: (dontShowAgain: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept with remember, so the flag survives recomposition but is back to false whenever the
    // dialog leaves composition and returns. Nothing here persists it.
    var dontShowAgain by remember { mutableStateOf(false) }

    // The confirm lambda reads dontShowAgain when it runs, not when it is composed, so the latest
    // checkbox state is reported. Dismissing drops the choice.
    NokoConfirmDialog(
        title = { Text(stringResource(Res.string.chat_warn_short_first_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(Res.string.chat_warn_short_first_body),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The examples are always shown.
                Text(
                    text = stringResource(Res.string.chat_warn_short_first_examples_label),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The inner column uses 4.dp spacing so the three examples read as one group under
                // the label, against 12.dp between the outer sections.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        stringResource(Res.string.chat_warn_short_first_example_1),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        stringResource(Res.string.chat_warn_short_first_example_2),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        stringResource(Res.string.chat_warn_short_first_example_3),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Adds 4.dp on top of the parent's 12.dp spacing, setting the checkbox row
                // slightly further from the examples.
                Spacer(Modifier.height(4.dp))
                // Whole row is the toggle target, not just the Checkbox.
                val haptics = rememberNokoHaptics()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Computes the new value once so haptics and state agree. For example,
                            // false becomes true, toggle(true) is called, then the state is set to
                            // true.
                            val next = !dontShowAgain
                            // The haptic call gets the new value before the state write, in the
                            // same order as the Checkbox callback below.
                            haptics.toggle(next)
                            dontShowAgain = next
                        }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The Checkbox keeps its own onCheckedChange, so a tap on the box itself is
                    // handled here with the value passed in, using the same haptics-then-store
                    // order.
                    Checkbox(
                        checked = dontShowAgain,
                        onCheckedChange = {
                            haptics.toggle(it)
                            dontShowAgain = it
                        },
                    )
                    // The label has no click handler of its own, so taps on it fall to the row's
                    // clickable and flip the flag.
                    Text(
                        text = stringResource(Res.string.chat_warn_short_first_dont_show),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmLabel = stringResource(Res.string.chat_warn_short_first_send_anyway),
        onConfirm = { onConfirm(dontShowAgain) },
        onDismiss = onDismiss,
        dismissLabel = stringResource(Res.string.chat_warn_short_first_edit),
    )
}
