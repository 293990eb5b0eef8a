package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import chat.noko.ui.motion.nokoScrollToItem

/** Scrolls the chat list to the latest turn, passing the reduce-motion setting along. */
internal suspend fun chatScreenScrollToLatestEffect(
    listState: LazyListState,
    reduceMotion: State<Boolean>,
) {
    // The reduce-motion value goes through as State, so the current setting is read at scroll
    // time.
    scrollToLatest(listState, reduceMotion)
}

/** Brings the last item of the list into view; reduced motion jumps instead of animating. */
private suspend fun scrollToLatest(listState: LazyListState, reduceMotion: State<Boolean>) {
    val lastIndex = listState.layoutInfo.totalItemsCount - 1
    // An empty list has nothing to scroll to.
    if (lastIndex < 0) return
    listState.nokoScrollToItem(lastIndex, reduceMotion.value)
}
