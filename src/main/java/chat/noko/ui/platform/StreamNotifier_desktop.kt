/*
 * Gives each composition one no-op StreamNotifier that survives recomposition.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberStreamNotifier(): StreamNotifier =
    remember { StreamNotifier() }
