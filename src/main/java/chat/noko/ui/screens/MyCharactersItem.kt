/*
 * Renders one row of the user's characters: takes the card at the index, derives its button
 * position from the index and list size, and hands MyCharacterCard remembered open and delete
 * callbacks.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import chat.noko.core.api.MineCard
import chat.noko.ui.components.nokoButtonPositionForIndex

private class MyCharactersItem(
    private val items: List<MineCard>,
    private val onOpenCharacter: (String) -> Unit,
    private val cards: MutableState<List<MineCard>>,
    private val pendingDelete: MutableState<MineCard?>,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        lazyListScope: LazyItemScope,
        index: Int,
    ) {
        val card = items[index]
        // The count comes from cards.value rather than items.
        val shape = nokoButtonPositionForIndex(index, cards.value.size)
        MyCharacterCard(
            card = card,
            onOpen = remember(card, onOpenCharacter) { CardOpenAction(card, onOpenCharacter) },
            onDelete = remember(card) { CardDeleteRequest(card, pendingDelete) },
            position = shape,
        )
    }
}
