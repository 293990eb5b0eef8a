/*
 * Keeps the paged Explore card list as Compose state for a screen to observe. setFilter and reset
 * clear the list and bump a generation counter. loadNext fetches one page with a fresh access
 * token, appends the unseen cards and moves the cursor on. A page, error or loading flag from a
 * request started before the last reset is discarded, so an old response never writes into the new
 * list.
 */
package chat.noko.core.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText
import chat.noko.model.ExploreCardSummary
import chat.noko.model.ExploreSort
import kotlin.coroutines.cancellation.CancellationException

/**
 * Pages the Explore catalogue for one filter (sort, tags, search text), following the server's
 * cursor until it comes back empty.
 */
class ExplorePager(private val api: ExploreApi) {
    var cards by mutableStateOf<List<ExploreCardSummary>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var endReached by mutableStateOf(false)
        private set

    private var sort = ExploreSort.Recent
    private var tags: List<String> = emptyList()
    private var query = ""
    private var cursor: String? = null
    // Bumped by reset, so a page that arrives for an older filter is dropped.
    private var generation = 0

    /**
     * Switches to a filter; returns true when it differs from the current one, in which case the
     * pager starts over. The same filter keeps the pages already loaded.
     */
    fun setFilter(sort: ExploreSort, tags: Set<String>, query: String): Boolean {
        // Tags are sorted, so the same set in any order compares equal. The query is trimmed, so
        // "cat " and "cat" are the same filter.
        val sortedTags = tags.sorted()
        val trimmed = query.trim()
        if (sort == this.sort && sortedTags == this.tags && trimmed == this.query) return false
        this.sort = sort
        this.tags = sortedTags
        this.query = trimmed
        reset()
        return true
    }

    /** Starts over with the current filter; the next [loadNext] fetches its first page. */
    fun reset() {
        cursor = null
        generation++
        cards = emptyList()
        error = null
        endReached = false
        // A request still in flight belongs to the old generation and will not clear the flag
        // itself, so it is cleared here.
        loading = false
    }

    /** Fetches the next page; does nothing while a page is loading or after the last one. */
    suspend fun loadNext() {
        // A second call while a page is loading returns at once, as does any call after the last
        // page.
        if (loading || endReached) return
        val gen = generation
        loading = true
        error = null
        try {
            // No token means signed out; the exception is caught below and shown as the error
            // text.
            val token = AuthManager.ensureFreshAccess() ?: throw IllegalStateException("signed out")
            val page = api.list(token, sort, tags, query, cursor)
            // A reset happened during the request, so the page is dropped and the finally block
            // leaves the new state alone.
            if (gen != generation) return
            // A card already shown (the catalogue moved between pages) is not added twice.
            val seen = cards.mapTo(HashSet()) { it.id }
            // For example, shown ids {a, b} and a page [b, c] append only c; seen.add also drops a
            // duplicate within the page itself.
            cards = cards + page.cards.filter { seen.add(it.id) }
            cursor = page.nextCursor
            // A blank next cursor or an empty page ends the list.
            endReached = page.nextCursor.isBlank() || page.cards.isEmpty()
        } catch (c: CancellationException) {
            // Cancellation is rethrown rather than shown as an error; the finally block still
            // clears loading for the current generation.
            throw c
        } catch (t: Throwable) {
            if (gen == generation) error = authErrorText(t)
        } finally {
            if (gen == generation) loading = false
        }
    }
}
