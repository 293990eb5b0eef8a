/*
 * Bundles a snackbar host and a destination state into a function object, so it can be passed
 * wherever a callback taking a card and a URL is expected.
 */
package chat.noko.ui.screens.explore

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import chat.noko.model.ExploreCardSummary

/** Route opening a card through openCard. */
internal class OpenCardAction(
    private val snackbarHostState: SnackbarHostState,
    private val destState: MutableState<ExploreDest>,
) : (ExploreCardSummary, String) -> Unit {
    /**
     * Forwards both arguments with the captured state to openCard.
     */
    override fun invoke(card: ExploreCardSummary, url: String) = openCard(snackbarHostState, destState, card, url)
}
