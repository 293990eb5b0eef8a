/*
 * Opens a card by id through the callback, but only when its status is exactly "approved".
 */
package chat.noko.ui.screens

import chat.noko.core.api.MineCard

internal class CardOpenAction(
    private val card: MineCard,
    private val onOpenCharacter: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (card.status == "approved") onOpenCharacter(card.id)
    }
}
