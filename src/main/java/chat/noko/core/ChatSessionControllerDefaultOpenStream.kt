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
        apiKey: String,
        request: ChatRequest,
        direct: Boolean,
    ): Flow<StreamEvent> = defaultOpenStream(apiKey, request, direct)
}
