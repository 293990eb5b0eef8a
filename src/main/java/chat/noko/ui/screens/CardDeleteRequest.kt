/*
 * Marks a card as awaiting delete confirmation by storing it in the shared pending-delete state.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.api.MineCard

internal class CardDeleteRequest(
    private val card: MineCard,
    private val pendingDelete: MutableState<MineCard?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = card
    }
}
