/*
 * Semantics block that sets the accessibility content description to the given unread label, so
 * screen readers announce that label.
 */
package chat.noko.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class UnreadDescription(private val unreadLabel: String) :
    (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = unreadLabel
    }
}
