/*
 * Turns the data payloads of a streamed chat completion into StreamEvent values. Each payload is
 * decoded as a StreamChunk. Reply text passes through a ThinkTagStripper, which splits tagged
 * blocks off from the visible content. The same stripper must therefore be fed every payload of
 * one stream in order, then drained with flushStreamTail when the stream ends.
 */
package chat.noko.core.api

import chat.noko.core.ThinkTagStripper
import chat.noko.model.api.StreamChunk
import chat.noko.model.nokoJson

/**
 * Decodes one server-sent `data:` payload into stream events. Blank payloads, `[DONE]` and
 * anything that is not a chunk object yield nothing; an `error` inside the stream is raised as an
 * [ApiException].
 */
fun decodeStreamData(data: String, stripper: ThinkTagStripper): Iterable<StreamEvent> {
    if (data.isEmpty() || data == "[DONE]" || !data.startsWith("{")) return emptyList()
    // A payload that starts with { but fails to decode is dropped rather than ending the stream.
    val chunk = runCatching { nokoJson.decodeFromString(StreamChunk.serializer(), data) }.getOrNull() ?: return emptyList()
    chunk.error?.let { err ->
        throw ApiException(err.message ?: "Stream failed", 0, err.code)
    }
    // Events follow a fixed order within one chunk: the guard violation, then reasoning and
    // content for each choice, then usage, then truncation, then finish reasons. This way a finish
    // always follows the text of its own chunk.
    val out = mutableListOf<StreamEvent>()
    chunk.nokoGuard?.let { out += StreamEvent.GuardViolation(it.code ?: "", it.label ?: "") }
    for (choice in chunk.choices) {
        val delta = choice.delta
        delta?.reasoning?.takeIf { it.isNotEmpty() }?.let { out += StreamEvent.Reasoning(it) }
        delta?.content?.takeIf { it.isNotEmpty() }?.let { text ->
            val fed = stripper.feed(text)
            // A piece the stripper holds back, such as a partial tag, yields no Content event yet.
            if (fed.content.isNotEmpty()) out += StreamEvent.Content(fed.content)
            fed.blocks.forEach { out += StreamEvent.Block(it.tag, it.text) }
        }
    }
    chunk.usage?.let {
        out += StreamEvent.Usage(it.promptTokens, it.completionTokens, it.cachedTokens)
    }
    chunk.nokoTruncated?.let { out += StreamEvent.Truncated(it.reason ?: "") }
    for (choice in chunk.choices) {
        choice.finishReason?.let { out += StreamEvent.Finish(it) }
    }
    return out
}

/** Events for text the stripper still holds once the stream has ended. */
fun flushStreamTail(stripper: ThinkTagStripper): Iterable<StreamEvent> {
    val tail = stripper.flush()
    val out = mutableListOf<StreamEvent>()
    if (tail.content.isNotEmpty()) out += StreamEvent.Content(tail.content)
    tail.blocks.forEach { out += StreamEvent.Block(it.tag, it.text) }
    return out
}
