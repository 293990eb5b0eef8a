/*
 * Suspend function object for a CoroutineScope that hands the API and the loading, error and cards
 * states to MyCharactersContentLoad.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.MineCard
import kotlinx.coroutines.CoroutineScope

/** Loads the user's characters into the screen state. */
private class MyCharactersLoad(
    private val api: ExploreApi,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val cards: MutableState<List<MineCard>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not passed on.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = MyCharactersContentLoad(api, loading, error, cards)
}
