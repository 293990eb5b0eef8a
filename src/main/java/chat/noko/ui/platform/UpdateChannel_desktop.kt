/*
 * Remembers one UpdateChannel wrapping the first URL opener seen by this composition.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberUpdateChannel(): UpdateChannel {
    val opener = rememberUrlOpener()
    return remember { UpdateChannel(opener) }
}
