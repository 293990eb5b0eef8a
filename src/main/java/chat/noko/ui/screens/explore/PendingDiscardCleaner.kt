/*
 * Wraps one media draft as a suspend function value; each call retries its pending discards.
 */
package chat.noko.ui.screens.explore

import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.retryPendingDiscards

internal class PendingDiscardCleaner(
    private val draft: CharacterMediaDraft,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = retryPendingDiscards(draft)
}
