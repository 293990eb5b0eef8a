package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

/** Scrolls the chat list to the latest turn, passing the reduce-motion setting along. */
internal suspend fun chatScreenScrollToLatestEffect(
    listState: LazyListState,
    reduceMotion: State<Boolean>,
) {
    // The reduce-motion value goes through as State, so the current setting is read at scroll
    // time.
    scrollToLatest(listState, reduceMotion)
}
