/*
 * Acts as a callable taking a card and a URL that hands both, plus the stored snackbar host and
 * destination state, to openCard.
 */
package chat.noko.ui.screens.explore

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import chat.noko.model.ExploreCardSummary

/** Route opening a card through openCard. */
internal class OpenCardListener(
    private val snackbarHostState: SnackbarHostState,
    private val destState: MutableState<ExploreDest>,
) : (ExploreCardSummary, String) -> Unit {
    /**
     * Delegates straight to openCard.
     */
    override fun invoke(card: ExploreCardSummary, url: String) = openCard(snackbarHostState, destState, card, url)
}
