/*
 * Scrolls a lazy list to an index, jumping instantly when reduced, otherwise animating.
 */
package chat.noko.ui.motion

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.nokoScrollToItem(index: Int, reduced: Boolean) {
    if (reduced) scrollToItem(index) else animateScrollToItem(index)
}
