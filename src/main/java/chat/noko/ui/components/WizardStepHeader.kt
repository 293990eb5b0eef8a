/*
 * Renders a full-width wizard Next button whose label comes from the shared string resources; a
 * click plays a haptic tap and then calls onNext, and enabled is passed straight through to the
 * Button.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_button_next
import chat.noko.ui.platform.rememberNokoHaptics
import org.jetbrains.compose.resources.stringResource

/**
 * Full-width wizard "Next" button. The click is haptic-wrapped: a tap is played before
 * [onNext] is invoked.
 */
@Composable
fun WizardNextButton(
    onNext: () -> Unit,
    enabled: Boolean = true,
) {
    val haptics = rememberNokoHaptics()
    // The click lambda is remembered on haptics and onNext, so it is rebuilt only when one of them
    // changes; the tap always runs before onNext.
    Button(
        onClick = remember(haptics, onNext) { { haptics.tap(); onNext() } },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shapes = ButtonDefaults.shapes(),
        content = {
            Text(stringResource(Res.string.common_button_next))
        },
    )
}
