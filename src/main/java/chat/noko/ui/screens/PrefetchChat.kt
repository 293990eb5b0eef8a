/*
 * Launches a coroutine in the receiver scope that prefetches a chat by its metadata id.
 */
package chat.noko.ui.screens

import chat.noko.core.ChatStorage
import chat.noko.model.ChatSessionMeta

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.prefetchChat(meta: ChatSessionMeta) {
    launch { ChatStorage.prefetch(meta.id) }
}
