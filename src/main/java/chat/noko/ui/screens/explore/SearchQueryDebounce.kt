package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Assigns the debounced search query. */
internal class SearchQueryDebounce(private val debouncedQuery: MutableState<String>) : suspend (String) -> Unit {
    /** Publishes blank searches immediately and others after a short debounce delay. */
    override suspend fun invoke(q: String) {
        // Blank queries skip the delay so clearing the search field resets results at once,
        // without waiting 300 ms.
        if (q.isNotBlank()) {
            delay(300)
        }
        debouncedQuery.value = q
    }
}
