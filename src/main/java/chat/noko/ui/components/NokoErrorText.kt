/*
 * Shows an optional error message in the theme's error color and small body style, and draws
 * nothing when the message is null.
 */
package chat.noko.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
fun NokoErrorText(
    text: String?,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    // A null message returns before Text is emitted, so the modifier and any spacing it carries
    // are not applied either.
    text ?: return

    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.error,
        textAlign = textAlign,
        style = MaterialTheme.typography.bodySmall
    )
}
