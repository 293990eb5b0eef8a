package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import chat.noko.model.ChatFolder
import chat.noko.ui.motion.nokoScrollToItem

/** Scroll the chip row to the selected folder chip; index 0 is the "all" chip. */
internal suspend fun scrollToSelectedFolder(
    chipsState: LazyListState,
    folders: State<List<ChatFolder>>,
    selectedFolderId: MutableState<String?>,
    reduceMotion: State<Boolean>,
) {
    // Mirrors the chip row: null for the "all" chip, then each folder in order.
    val ids = buildList<String?> { add(null); folders.value.forEach { add(it.id) } }
    // An id not in the list gives -1 from indexOf; clamping falls back to the "all" chip. With two
    // folders and the second selected, idx is 2.
    val idx = ids.indexOf(selectedFolderId.value).coerceAtLeast(0)
    val reduce = reduceMotion.value
    chipsState.nokoScrollToItem(idx, reduce)
}
