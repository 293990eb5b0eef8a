package chat.noko.ui.components

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler: an Esc key-down cancels the in-progress edit and consumes the event.
 */
internal class CancelEditOnEscape(private val onCancelEdit: (() -> Unit)?) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down matches, so the matching key-up is not consumed here and reaches other
        // handlers.
        return if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
            // The event is consumed even when no cancel callback is set.
            onCancelEdit?.invoke()
            true
        } else {
            false
        }
    }
}
