/*
 * Turns a reply stream into live updates of one assistant row. The launching coroutine owns the
 * buffers and `Ref` cells, clears them before each draft and reads them afterwards for the final
 * write. The collector only appends to them and records timings. Content, reasoning and block
 * deltas share one throttle clock for row writes. A guard hit, whether found by a local scan or
 * reported by the stream, is thrown as `GuardViolationException` so the caller can re-draw.
 */
package chat.noko.core

import chat.noko.core.api.StreamEvent
import chat.noko.core.auth.AuthManager
import chat.noko.model.ChatMessage
import chat.noko.model.MessageBlock
import chat.noko.model.PersonaEntry

import kotlin.jvm.internal.Ref
import kotlin.time.Clock

import kotlinx.coroutines.flow.FlowCollector

/**
 * The reply text as shown: in a group the speaker's own `[Name]` prefix is dropped and the turn is
 * cut where the model starts another cast member's line.
 */
internal fun visibleContent(
    isGroup: Boolean,
    contentBuffer: StringBuilder,
    speakerName: String,
    allCastNames: List<String>,
): String {
    // The raw buffer is read whole on every call, so the stripping and the handoff cut are redone
    // from scratch and stay right as text grows.
    val raw = contentBuffer.toString()
    if (!isGroup) return raw
    // The speaker tag is stripped first, so the speaker's own `[Name]` prefix is not mistaken for
    // a handoff.
    return PromptBuilder.truncateAtSpeakerHandoff(PromptBuilder.stripSpeakerTag(raw, speakerName), allCastNames)
}

/** The streamed blocks in first-seen tag order, cleaned; blank ones are dropped. */
internal fun finalBlocks(blockBuffers: LinkedHashMap<String, StringBuilder>): List<MessageBlock> =
    blockBuffers.map { (tag, text) -> MessageBlock(tag, sanitizeBlockText(text.toString())) }
        .filter { it.text.isNotBlank() }

/** The streamed reasoning, or null when none came. */
internal fun finalReasoning(reasoningBuffer: StringBuilder): String? =
    reasoningBuffer.toString().trim().ifEmpty { null }

internal class ChatSessionControllerStreamCollector(
    private val reasoningStartMs: Ref.ObjectRef<Long?>,
    private val reasoningBuffer: StringBuilder,
    private val lastUiUpdate: Ref.LongRef,
    private val controller: ChatSessionController,
    private val assistantIdx: Int,
    private val blockBuffers: LinkedHashMap<String, StringBuilder>,
    private val reasoningDurationMs: Ref.ObjectRef<Long?>,
    private val contentBuffer: StringBuilder,
    private val lastGuardCheckLen: Ref.IntRef,
    private val activePersona: PersonaEntry?,
    private val speakerName: String,
    private val castOtherNames: List<String>,
    private val blockTags: List<String>,
    private val pendingTickStrength: Ref.FloatRef,
    private val lastTickMs: Ref.LongRef,
    private val haptics: ChatHaptics,
    private val truncationReason: Ref.ObjectRef<String?>,
    private val isGroup: Boolean,
    private val allCastNames: List<String>,
) : FlowCollector<StreamEvent> {
    // Coalesce streaming deltas to avoid excessive recomposition.
    override suspend fun emit(event: StreamEvent) {
        when (event) {
            is StreamEvent.Content -> {
                // Reasoning duration is fixed once, at the first content delta after reasoning
                // began. Later content leaves it as it is.
                if (reasoningDurationMs.element == null && reasoningStartMs.element != null) {
                    reasoningDurationMs.element = Clock.System.now().toEpochMilliseconds() - reasoningStartMs.element!!
                }

                contentBuffer.append(event.text)

                // Scans run only after enough growth since the last scan. With 300 chars and the
                // last scan at 0, the stride is max(240, 9) = 240, so a scan runs. At 9600 chars
                // the stride widens to 300.
                if (contentBuffer.length - lastGuardCheckLen.element >= guardStrideFor(contentBuffer.length)) {
                    lastGuardCheckLen.element = contentBuffer.length
                    // Each scan sees the whole buffer so far and the rows before this slot as
                    // context.
                    val hit =
                        NokoGuard.scan(
                            contentBuffer = contentBuffer.toString(),
                            selfName = activePersona?.name,
                            speakerName = speakerName,
                            priorMessages = controller.messages.subList(0, assistantIdx),
                            castOtherNames = castOtherNames,
                            blockTags = blockTags,
                        )
                    if (hit != null) {
                        // Throwing ends the collect. The launcher counts this draft against the
                        // guard budget and streams a fresh one.
                        throw GuardViolationException(hit.label, hit.code)
                    }
                }

                val now = Clock.System.now().toEpochMilliseconds()
                // A row write is skipped unless more than 32 ms have passed since the last write
                // by any event kind. Text that arrives between writes still sits in the buffers
                // for the next write or the final one.
                if (now - lastUiUpdate.element > 32) {
                    lastUiUpdate.element = now
                    // Replaces the row with a copy so the snapshot list sees a change. Id, sender
                    // and other fields carry over.
                    controller._messages[assistantIdx] =
                        controller._messages[assistantIdx].copy(
                            content =
                                visibleContent(
                                    isGroup,
                                    contentBuffer,
                                    speakerName,
                                    allCastNames,
                                ),
                            blocks = finalBlocks(blockBuffers),
                            reasoning = finalReasoning(reasoningBuffer),
                            reasoningMs = reasoningDurationMs.element,
                        )
                }

                // Stream ticks: strength accumulates from punctuation and fires
                // on word boundaries, at most once per minimum interval.
                pendingTickStrength.element = maxOf(pendingTickStrength.element, streamTickStrength(event.text))
                // Strength builds up across deltas, for example "Hi," sets it to 0.4. It fires
                // only when a delta holds a space or newline and 64 ms have passed, then resets to
                // 0.
                if ((event.text.contains(' ') || event.text.contains('\n')) && now - lastTickMs.element >= STREAM_TICK_MIN_INTERVAL_MS) {
                    lastTickMs.element = now
                    haptics.streamTick(pendingTickStrength.element)
                    pendingTickStrength.element = 0f
                }
            }
            is StreamEvent.Reasoning -> {
                val now = Clock.System.now().toEpochMilliseconds()
                // Only the first reasoning delta stamps the start time that the duration is
                // measured from.
                if (reasoningStartMs.element == null) {
                    reasoningStartMs.element = now
                }
                reasoningBuffer.append(event.text)
                // Coalesce: only update UI at most every 32ms (matches content)
                if (now - lastUiUpdate.element > 32) {
                    lastUiUpdate.element = now
                    // Mid-stream this writes the untrimmed reasoning text. The trimmed form comes
                    // from `finalReasoning` at the end.
                    controller._messages[assistantIdx] =
                        controller._messages[assistantIdx].copy(
                            reasoning = reasoningBuffer.toString(),
                        )
                }
            }
            is StreamEvent.Block -> {
                // `getOrPut` on the linked map keeps each tag at the place it was first seen,
                // which sets the block order shown.
                blockBuffers.getOrPut(event.tag) { StringBuilder() }.append(event.text)
                // Coalesced like content and reasoning
                val now = Clock.System.now().toEpochMilliseconds()
                if (now - lastUiUpdate.element > 32) {
                    lastUiUpdate.element = now
                    controller._messages[assistantIdx] =
                        controller._messages[assistantIdx].copy(
                            blocks = finalBlocks(blockBuffers),
                        )
                }
            }
            is StreamEvent.Usage -> {
                // Usage was reported; drop the cached usage so it is fetched again.
                AuthManager.invalidateUsageCache()
            }
            is StreamEvent.Finish -> {
                // Both a length stop and a content-filter stop are marked with the same `length`
                // truncation reason.
                if (event.reason == FINISH_REASON_LENGTH ||
                    event.reason == FINISH_REASON_CONTENT_FILTER
                ) {
                    truncationReason.element = TRUNCATION_LENGTH
                }
            }
            is StreamEvent.Truncated ->
                // The reply was cut off upstream and is partial.
                truncationReason.element = TRUNCATION_UPSTREAM
            is StreamEvent.GuardViolation -> {
                // A guard verdict from the server follows the same re-draw path as a local scan
                // hit.
                throw GuardViolationException(event.label, event.code)
            }
        }
    }
}
