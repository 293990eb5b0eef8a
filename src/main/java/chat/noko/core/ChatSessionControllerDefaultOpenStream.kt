package chat.noko.core

import chat.noko.core.api.StreamEvent
import chat.noko.model.api.ChatRequest

import kotlinx.coroutines.flow.Flow

/**
 * Default stream seam: a function object that delegates to [defaultOpenStream].
 */
internal object ChatSessionControllerDefaultOpenStream :
    suspend (String, ChatRequest, Boolean) -> Flow<StreamEvent> {
    /**
     * Positional parameters are the API key, the request and the direct flag, passed through
     * unchanged in that order.
     */
    override suspend fun invoke(
        p1: String,
        p2: ChatRequest,
        p3: Boolean,
    ): Flow<StreamEvent> = defaultOpenStream(p1, p2, p3)
}
