/*
 * Holds the shared retry label, which is read from the string resources during composition.
 */
package chat.noko.ui.components

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.chat_retry
import org.jetbrains.compose.resources.stringResource

/** Shared UI strings read in composition. */
object NokoStrings {
    val retry: String
        /**
         * The getter is composable, so callers can read it only inside composition.
         */
        @Composable get() = stringResource(Res.string.chat_retry)
}
