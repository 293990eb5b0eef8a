/*
 * Holds the Explore screen's browse state: Compose-observed sort, tag, search and section values,
 * a pager over the API, the grid's scroll state, and plain maps keyed by string ids. browseSwap
 * passes a state-changing callback and a scroll-to-first-item action to the browse motion, which
 * decides when each runs.
 */
package chat.noko.ui.screens.explore

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.noko.core.api.ExploreApi
import chat.noko.core.explore.ExplorePager
import chat.noko.model.ExploreCard
import chat.noko.model.ExploreCardSummary
import chat.noko.model.ExploreSort
import chat.noko.model.ExploreTagCategory
import chat.noko.ui.motion.NokoExploreBrowseMotion
import chat.noko.ui.motion.NokoExploreBrowseSpecs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ExploreListState(val api: ExploreApi) {
    val pager = ExplorePager(api)
    val gridState = LazyGridState()
    /**
     * LinkedHashMap keeps cards in insertion order; as a plain map, its changes do not trigger
     * recomposition.
     */
    val cardCache = LinkedHashMap<String, ExploreCard>()

    var sort by mutableStateOf(ExploreSort.Recent)
    var selectedTags by mutableStateOf<Set<String>>(emptySet())
    var searchQuery by mutableStateOf("")
    /**
     * Starts as null, which stays distinct from an empty list once set.
     */
    var taxonomy by mutableStateOf<List<ExploreTagCategory>?>(null)
    var likedIds by mutableStateOf<Set<String>?>(null)
    var popularRow by mutableStateOf<List<ExploreCardSummary>?>(null)
    var relatedRows by mutableStateOf<List<RelatedRowData>?>(null)
    var sectionsRevealed by mutableStateOf(false)

    /**
     * Plain HashMaps, unlike the properties above, so Compose does not observe their changes.
     */
    val likeServerState = HashMap<String, Boolean>()
    val likeSyncJobs = HashMap<String, Job>()
    internal val browseMotion = NokoExploreBrowseMotion()

    // Runs the swap animation; the grid is scrolled back to the top as part of it.
    fun browseSwap(
        scope: CoroutineScope,
        specs: NokoExploreBrowseSpecs,
        apply: () -> Unit,
    ) {
        // The scroll is passed as a suspend-capable lambda, so it runs only when swap invokes it.
        browseMotion.swap(
            scope,
            specs,
            apply,
            { gridState.scrollToItem(0) },
        )
    }
}
