/*
 * Shows a title and its body as read-only text, stacked 4 dp apart. The title uses the small label
 * style in the muted onSurfaceVariant colour, which leaves the body text as the main content.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A labelled block of read-only text: a small [title] over its [text]. */
@Composable
fun ReviewSection(title: String, text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, and fillMaxWidth is chained after it.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
