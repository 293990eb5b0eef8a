package chat.noko.core

import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.api.StreamEvent
import chat.noko.model.CharacterImage
import chat.noko.model.ChatMessage
import chat.noko.model.MessageBlock
import chat.noko.model.PersonaEntry
import chat.noko.model.SwipeAlternative
import chat.noko.model.api.ChatRequest
import chat.noko.model.sanitized
import chat.noko.model.sanitizedGallery

import kotlinx.coroutines.flow.Flow

/** Fallback name for the user when none is set. */
const val FALLBACK_USER_NAME = "User"

/** Guard re-draw budget per turn. */
const val MAX_GUARD_ATTEMPTS = 3

/**
 * Minimum growth in chars between guard scans.
 */
const val GUARD_SCAN_STRIDE = 240
/**
 * Past 240 * 32 = 7680 chars the stride becomes length / 32.
 */
const val GUARD_SCAN_DIVISOR = 32

/**
 * Ticks fire at most once per 64 ms.
 */
const val STREAM_TICK_MIN_INTERVAL_MS = 64L
const val STREAM_TICK_SOFT = 0.2f
const val STREAM_TICK_CLAUSE = 0.4f
const val STREAM_TICK_SENTENCE = 0.6f

/**
 * Finish reasons compared against the stream's Finish event.
 */
const val FINISH_REASON_LENGTH = "length"
const val FINISH_REASON_CONTENT_FILTER = "content_filter"

/**
 * Values stored as the truncation reason.
 */
const val TRUNCATION_LENGTH = "length"
const val TRUNCATION_UPSTREAM = "upstream"

/** Tick strength for a content delta: sentence ends beat clause marks beat plain text. */
fun streamTickStrength(text: String): Float =
    when {
        // Checked first, so a delta with both a period and a comma gets the sentence strength.
        text.any { it == '.' || it == '!' || it == '?' || it == '\u2026' || it == '\n' } -> STREAM_TICK_SENTENCE
        text.any { it == ',' || it == ';' || it == ':' || it == '\u2014' } -> STREAM_TICK_CLAUSE
        else -> STREAM_TICK_SOFT
    }

/** Content growth needed before the next guard scan; widens as the reply grows. */
fun guardStrideFor(length: Int): Int = maxOf(GUARD_SCAN_STRIDE, length / GUARD_SCAN_DIVISOR)

/**
 * The closing bracket is optional, so a tag cut off at the end of the text is removed too.
 */
private val strayBlockMarkupRe = Regex("</?[a-zA-Z][^<>]*>?")

private fun imageFor(
    gallery: List<CharacterImage>,
    text: String,
): String? = GalleryTrigger.match(text, gallery)?.fileName

/** Strips stray tag-like markup from a closed block's text and trims it. */
fun sanitizeBlockText(text: String): String = strayBlockMarkupRe.replace(text, "").trim()

private fun splitBlocks(
    blockTags: List<String>,
    text: String,
): Pair<String, List<MessageBlock>> {
    // Lowercases the text but not the tags, so only tags written in lowercase match here.
    if (blockTags.none { text.lowercase().contains("<$it>") }) {
        return text to emptyList()
    }
    val stripper = ThinkTagStripper(blockTags)
    val fed = stripper.feed(text)
    // Flushing picks up text still held inside an unclosed block.
    val flushed = stripper.flush()
    val content = (fed.content + flushed.content).trim()
    val blocks =
        (fed.blocks + flushed.blocks)
            .map { MessageBlock(it.tag, sanitizeBlockText(it.text)) }
            .filter { it.text.isNotBlank() }
    // If splitting would leave no content or no non-blank block, the raw text is kept whole.
    return if (content.isNotEmpty() && blocks.isNotEmpty()) {
        content to blocks
    } else {
        text to emptyList()
    }
}

/** Builds the opening assistant message from the character's greetings, or null if there are none. */
fun buildGreetingMessage(
    character: PersonaEntry,
    userName: String,
): ChatMessage? {
    // Null, blank and duplicate greetings are dropped after template substitution, so two
    // templates that render the same count once.
    val greetings =
        (listOfNotNull(character.greetingMessage) + character.alternateGreetings)
            .map { replaceTemplateVars(it, character.name, userName) }
            .filter { it.isNotBlank() }
            .distinct()
    if (greetings.isEmpty()) {
        return null
    }
    val gallery = character.gallery.sanitizedGallery()
    val blockTags = character.customModifiers.sanitized().map { it.tag }
    val (firstContent, firstBlocks) = splitBlocks(blockTags, greetings.first())
    return ChatMessage(
        role = ChatMessage.Role.ASSISTANT,
        content = firstContent,
        isGreeting = true,
        senderName = character.name,
        senderAvatarFileName = character.avatarFileName,
        senderCharacterId = character.id,
        alternatives =
            if (greetings.size > 1) {
                // With several greetings every one, the first included, becomes an alternative,
                // each split and matched to an image on its own.
                greetings.map {
                    val (content, blocks) = splitBlocks(blockTags, it)
                    SwipeAlternative(
                        content = content,
                        blocks = blocks,
                        imageFileName = imageFor(gallery, it),
                    )
                }
            } else {
                emptyList()
            },
        blocks = firstBlocks,
        imageFileName = imageFor(gallery, greetings.first()),
    )
}

/** Resolves fresh API credentials and opens the chat stream. */
suspend fun defaultOpenStream(
    apiKey: String,
    request: ChatRequest,
    direct: Boolean,
): Flow<StreamEvent> {
    // Credentials are resolved on every call, not reused between streams.
    val ctx = ApiContext.resolveFresh(apiKey, direct)
    val session = ApiClient.configure(ctx.bearer, ctx.baseUrl)
    return ApiClient.streamChat(session, request)
}
