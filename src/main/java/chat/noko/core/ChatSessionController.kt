package chat.noko.core

import androidx.compose.runtime.mutableStateListOf
import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiException
import chat.noko.core.api.ErrorCopy
import chat.noko.core.api.NetworkErrorKind
import chat.noko.core.api.classifyNetworkException
import chat.noko.core.api.ApiContext
import chat.noko.core.api.StreamEvent
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig
import chat.noko.model.CharacterImage
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.MessageBlock
import chat.noko.model.PersonaEntry
import chat.noko.model.SwipeAlternative
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.ChatRequestMessage
import chat.noko.model.api.ReasoningConfig
import chat.noko.model.api.WireCharacter
import chat.noko.model.api.WireCustomModifier
import chat.noko.model.api.WireImageChoice
import chat.noko.model.api.WireModifiers
import chat.noko.model.api.WirePersona
import chat.noko.model.promptInstruction
import chat.noko.model.sanitized
import chat.noko.model.sanitizedGallery
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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

/** The persona a chat speaks as: its own only while personas are remembered per chat, else the global choice. */
fun effectivePersonaId(chatPersonaId: String?, rememberChatPersona: Boolean, selectedPersonaId: String?): String? =
    (if (rememberChatPersona) chatPersonaId else null) ?: selectedPersonaId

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

/**
 * Owns the chat rows and the per-chat session state.
 */
@OptIn(ExperimentalUuidApi::class)
class ChatSessionController(
    private val store: ChatSessionStore = DefaultChatSessionStore,
    private val settings: ChatSessionSettings = DefaultChatSessionSettings,
    internal val openStream: suspend (apiKey: String, request: ChatRequest, direct: Boolean) -> Flow<StreamEvent> =
        ChatSessionControllerDefaultOpenStream,
    dispatcher: CoroutineDispatcher = chatSessionMainDispatcher(),
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val persistScope = CoroutineScope(SupervisorJob() + dispatcher)

    // ── State graph ────────────────────────────────────────────────────

    // -- MESSAGES -----
    internal val _messages = mutableStateListOf<ChatMessage>()
    val messages: List<ChatMessage> get() = _messages

    internal val _currentChatId = MutableStateFlow(Uuid.random().toString())
    val currentChatId: StateFlow<String> = _currentChatId.asStateFlow()

    // -----META INFO-----
    private val _isSecretChat = MutableStateFlow(false)
    val isSecretChat: StateFlow<Boolean> = _isSecretChat.asStateFlow()

    private val _chatPresetId = MutableStateFlow<String?>(null)
    val chatPresetId: StateFlow<String?> = _chatPresetId.asStateFlow()

    private val _chatReplyLength = MutableStateFlow<String?>(null)
    val chatReplyLength: StateFlow<String?> = _chatReplyLength.asStateFlow()

    private val _chatReasoning = MutableStateFlow<Boolean?>(null)
    val chatReasoning: StateFlow<Boolean?> = _chatReasoning.asStateFlow()

    private val _chatPersonaId = MutableStateFlow<String?>(null)
    val chatPersonaId: StateFlow<String?> = _chatPersonaId.asStateFlow()

    private val _characterIdOverride = MutableStateFlow<String?>(null)
    val characterIdOverride: StateFlow<String?> = _characterIdOverride.asStateFlow()

    private val _castCharacterIds = MutableStateFlow<List<String>>(emptyList())
    val castCharacterIds: StateFlow<List<String>> = _castCharacterIds.asStateFlow()

    // The shared scene prompt for a group chat — null for 1:1 chats. Set once
    // when the chat is created or opened.
    internal val _sharedScenario = MutableStateFlow<String?>(null)
    val sharedScenario: StateFlow<String?> = _sharedScenario.asStateFlow()

    private val _shortFirstWarnShownInChat = MutableStateFlow(false)
    val shortFirstWarnShownInChat: StateFlow<Boolean> = _shortFirstWarnShownInChat.asStateFlow()

    private val _metaDisclosureShownInChat = MutableStateFlow(false)
    val metaDisclosureShownInChat: StateFlow<Boolean> = _metaDisclosureShownInChat.asStateFlow()

    // True while a reply is being generated.
    internal val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    // The id of the message currently being streamed into.
    internal val _streamingMessageId = MutableStateFlow<String?>(null)
    val streamingMessageId: StateFlow<String?> = _streamingMessageId.asStateFlow()

    // Capability (402) latch.
    internal val _cap402Latched = MutableStateFlow(false)
    val cap402Latched: StateFlow<Boolean> = _cap402Latched.asStateFlow()

    // Preflight hint.
    internal val _preflightHint = MutableStateFlow<String?>(null)
    val preflightHint: StateFlow<String?> = _preflightHint.asStateFlow()

    internal var streamJob: Job? = null

    fun stop() { streamJob?.cancel() }
    fun setPreflightHint(hint: String?) { _preflightHint.value = hint }
    fun clearPreflightHint() { _preflightHint.value = null }
    fun clearCap402Latch() { _cap402Latched.value = false }
    fun markShortFirstWarnShown() { _shortFirstWarnShownInChat.value = true }
    fun markMetaDisclosureShown() { _metaDisclosureShownInChat.value = true }

    /** Drops the character override when it equals [selectedCharacterId]. */
    fun clearCharacterOverrideIfMatched(selectedCharacterId: String?) {
        if (selectedCharacterId == _characterIdOverride.value) _characterIdOverride.value = null
    }

    // ── Reset / new chat ───────────────────────────────────────────────

    private fun reset(ctx: ChatSessionContext, secret: Boolean) {
        streamJob?.cancel()
        _isGenerating.value = false
        _streamingMessageId.value = null
        _messages.clear()
        _castCharacterIds.value = emptyList()
        _sharedScenario.value = null
        _currentChatId.value = Uuid.random().toString()
        _chatPresetId.value = null
        _chatReplyLength.value = null
        _chatReasoning.value = null
        _chatPersonaId.value = null
        _shortFirstWarnShownInChat.value = false
        _metaDisclosureShownInChat.value = false
        _isSecretChat.value = secret
        // Leaving a chat (or starting fresh) — clear the mid-chat flag.
        settings.setMidChatActive(false)
        // Clear the active chat snapshot.
        settings.setActiveChatSnapshot(null, null, null)
    }

    /**
     * Start a fresh chat with an optional character override, seeding the
     * greeting(s) — or, for a group with a shared scenario, streaming the
     * first cast member's opening.
     */
    fun newChat(
        ctx: ChatSessionContext,
        secret: Boolean = false,
        characterId: String? = null,
        // The character whose greeting opens a 1:1 chat.
        greetingCharacter: PersonaEntry?,
        greetingUserName: String,
        // A group chat's cast; a 1:1 chat passes an empty or single-entry list.
        // Without a shared scenario, each member's greeting is seeded.
        cast: List<PersonaEntry> = emptyList(),
        // The group's shared scene prompt. When non-blank it seeds
        // _sharedScenario and the first cast member's opening is streamed
        // instead of seeding canned greetings.
        sharedScenario: String? = null,
    ) {
        reset(ctx, secret)
        // Commit the override and persist the selection.
        if (characterId != null) {
            _characterIdOverride.value = characterId
            scope.launch { settings.setSelectedCharacterId(characterId) }
        }
        // Only a cast of two or more counts as a group. A single-entry cast takes the 1:1 greeting
        // path.
        if (cast.size > 1) {
            _castCharacterIds.value = cast.map { it.id }
            // Blank scenarios are treated as absent, so "   " seeds greetings rather than
            // streaming.
            val scenario = sharedScenario?.takeIf { it.isNotBlank() }
            if (scenario != null) {
                // Set before streaming starts, so the opening request sees the scenario.
                _sharedScenario.value = scenario
                // Stream the first cast member's opening against the shared scenario.
                startStreaming(
                    ctx.copy(activeCharacter = cast.first(), cast = cast),
                    speakerOverrideId = cast.first().id,
                )
            } else {
                // Greetings are added in cast order. Members whose greeting builds to null are
                // skipped.
                for (member in cast) {
                    buildGreetingMessage(member, greetingUserName)?.let { _messages.add(it) }
                }
            }
        } else {
            greetingCharacter?.let { c ->
                buildGreetingMessage(c, greetingUserName)?.let { _messages.add(it) }
            }
        }
    }

    fun switchCharacter(ctx: ChatSessionContext, characterId: String) {
        // The outgoing chat is saved before reset() replaces its id. Otherwise its messages would
        // be dropped.
        save(ctx)
        // The override is written after reset(), because reset() doesn't touch it. A new chat
        // still starts with no override unless newChat passes one.
        reset(ctx, secret = false)
        _characterIdOverride.value = characterId
        scope.launch { settings.setSelectedCharacterId(characterId) }
    }

    fun setPersonaForChat(ctx: ChatSessionContext, personaId: String) {
        _chatPersonaId.value = personaId
        // The persona choice takes effect right away and is stored with the chat. Secret chats and
        // chats with no real message still skip the write.
        save(ctx)
    }

    /** Seed a greeting for [character] into an empty chat. */
    fun seedGreetingIfEmpty(character: PersonaEntry?, userName: String) {
        if (messages.isEmpty() && character != null) {
            buildGreetingMessage(character, userName)?.let { _messages.add(it) }
        }
    }

    // ── Stream launch helpers ──────────────────────────────────────────

    fun canStartStreaming(ctx: ChatSessionContext): Boolean {
        if (ctx.modelId.isBlank()) return false

        // Signed-in users don't need their own API key.
        val signedInViaServer = AuthManager.state.value is AuthState.SignedIn
        // A key is required only when not signed in and the config flag asks for it. Both
        // conditions must hold to block.
        if (!signedInViaServer &&
            ctx.apiKey.isBlank() &&
            NokoConfig.dbgRequireApiKey
        ) return false

        return true
    }

    // ── Send / regenerate ──────────────────────────────────────────────

    /** Append a user message and start a stream. Clears any preflight hint. */
    fun send(ctx: ChatSessionContext, message: ChatMessage) {
        if (!canStartStreaming(ctx)) return
        ctx.haptics.tap()
        _preflightHint.value = null
        _messages.add(message)

        settings.setMidChatActive(true)
        // A per-chat preset wins over the live global one.
        val presetId = _chatPresetId.value ?: ctx.livePresetId
        settings.setActiveChatSnapshot(presetId, ctx.replyLength, ctx.reasoning)

        // Saves before streaming, so the user's message is kept even if the stream fails.
        save(ctx)
        startStreaming(ctx)
    }

    /** Re-trigger generation without appending a user message. */
    fun resend(ctx: ChatSessionContext) {
        if (!canStartStreaming(ctx)) return
        ctx.haptics.tap()
        _preflightHint.value = null
        startStreaming(ctx)
    }

    /** Stream a continuation, passing the caller-supplied nudge text. */
    fun continueGeneration(ctx: ChatSessionContext, continueNudge: String) {
        if (!canStartStreaming(ctx)) return
        ctx.haptics.tap()
        _preflightHint.value = null
        startStreaming(ctx, continueNudge = continueNudge)
    }

    /** Regenerate an AI message in place: record the regeneration, then
     *  stream a fresh reply into the same slot. */
    fun regenerate(ctx: ChatSessionContext, messageId: String) {
        if (!canStartStreaming(ctx)) return
        val idx = messages.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        // The regeneration is recorded before the slot is wiped by startStreaming.
        _messages[idx] = _messages[idx].addRegeneration()
        // Regenerating a message whose id is missing stops at the check above and never streams.
        startStreaming(ctx, targetIdx = idx)
    }

    /**
     * Pick the speaker for the next GROUP turn from the already-computed context.
     * A pin (regenerate → same speaker; continue → the last assistant speaker)
     * wins; otherwise [pickNextSpeaker] decides. 1:1 chats just return the
     * active character.
     */
    private fun resolveSpeaker(
        ctx: ChatSessionContext,
        targetIdx: Int?,
        continueNudge: String?,
        speakerOverrideId: String?,
    ): PersonaEntry? {
        // One-member or empty casts skip all pin logic. Regenerate and continue then always use
        // the active character.
        if (ctx.cast.size <= 1) return ctx.activeCharacter
        val regenSpeakerId = targetIdx?.let { messages.getOrNull(it)?.senderCharacterId }
        val continueSpeakerId = continueNudge?.let {
            messages.lastOrNull { m -> m.role == ChatMessage.Role.ASSISTANT }?.senderCharacterId
        }
        // An explicit speaker override beats the regenerate / continue pins.
        // Validated against the cast (a stale id falls through to auto-resolution).
        val pinnedId = speakerOverrideId ?: regenSpeakerId ?: continueSpeakerId
        // A pinned id missing from the cast resolves to null here. It falls through to
        // pickNextSpeaker and then to the active character, so a stale id never aborts the turn.
        return pinnedId?.let { id -> ctx.cast.firstOrNull { it.id == id } }
            ?: pickNextSpeaker(
                cast = ctx.cast,
                messages = messages,
                userText = messages.lastOrNull { it.role == ChatMessage.Role.USER }?.content,
            )
            ?: ctx.activeCharacter
    }

    /**
     * Let a named cast member speak next without a new user message.
     * Ignored while a reply is generating.
     */
    fun chimeIn(ctx: ChatSessionContext, characterId: String) {
        // Checked early, so no haptic tap or hint clearing happens while busy.
        if (_isGenerating.value) return
        if (!canStartStreaming(ctx)) return
        ctx.haptics.tap()
        _preflightHint.value = null
        startStreaming(ctx, speakerOverrideId = characterId)
    }

    /**
     * Core streaming launch: validation → speaker resolution → assistant
     * slot → stream launch.
     */
    private fun startStreaming(
        ctx: ChatSessionContext,
        targetIdx: Int? = null,
        continueNudge: String? = null,
        speakerOverrideId: String? = null,
    ) {
        // Guards against a second concurrent stream. Callers like send() have already appended the
        // user message by this point, so a rejected call leaves that message without a reply.
        if (_isGenerating.value) return
        val modelId = ctx.modelId
        val apiKey = ctx.apiKey
        val activePreset = ctx.activePreset
        val activePersona = ctx.activePersona
        val activeCharacter = ctx.activeCharacter
        val isGroup = ctx.cast.size > 1
        val speaker = resolveSpeaker(ctx, targetIdx, continueNudge, speakerOverrideId)
        val speakerName = speaker?.name
        val castOthers = if (isGroup) ctx.cast.filter { it.id != speaker?.id } else emptyList()
        val castOtherNames = castOthers.map { it.name }
        val allCastNames = if (isGroup) ctx.cast.map { it.name } else emptyList()
        val replyLength = ctx.replyLength
        // The speaker's custom modifiers and gallery; their tags (plus "img"
        // when a gallery exists) become the block tags.
        val customModifiers = speaker?.customModifiers.orEmpty().sanitized()
        val gallery = speaker?.gallery.orEmpty().sanitizedGallery()
        val blockTags = customModifiers.map { it.tag } + if (gallery.isNotEmpty()) listOf("img") else emptyList()
        val nokoPolkitTrimEmojis = ctx.nokoPolkitTrimEmojis
        val nokoPolkitStructureActions = ctx.nokoPolkitStructureActions
        val streamNotifications = ctx.streamNotifications
        val isVisible = ctx.isVisible
        val haptics = ctx.haptics
        val streamNotifier = ctx.streamNotifier
        val turnTooBigHint = ctx.turnTooBigHint
        val swipeRetryHint = ctx.swipeRetryHint
        val emptyReplyHint = ctx.emptyReplyHint
        val sessionExpiredMsg = ctx.sessionExpiredMsg
        val aiFallbackName = ctx.aiFallbackName
        val stripEmojis = ctx.stripEmojis
        val structureActions = ctx.structureActions

        // Rechecked after the context is read. A failing check returns before _isGenerating is set
        // or a slot is added, so no empty assistant row is left behind.
        if (!canStartStreaming(ctx)) return

        // Set before the slot is created, so any re-entrant startStreaming call is rejected by the
        // guard above.
        _isGenerating.value = true
        val assistantIdx: Int
        if (targetIdx != null) {
            assistantIdx = targetIdx
            // Reset the slot for a fresh reply.
            val slot = _messages[targetIdx]
            // The content is emptied and flag or result fields are reset to false, null or an
            // empty list. The id, role, timestamp, sender and regeneration record are carried
            // over, so the UI row stays put while it refills.
            _messages[targetIdx] = slot.copy(
                content = "", isGreeting = false, guardBlocked = false, truncationReason = null,
                reasoning = null, reasoningMs = null, blocks = emptyList(), imageFileName = null,
                internalThoughts = null,
            )
        } else {
            // The new assistant row goes at the end. Its index equals the size before the add, for
            // example 3 rows gives index 3.
            assistantIdx = messages.size
            _messages.add(
                ChatMessage(
                    role = ChatMessage.Role.ASSISTANT,
                    content = "",
                    senderName = speaker?.name,
                    senderAvatarFileName = speaker?.avatarFileName,
                    senderCharacterId = speaker?.id,
                ),
            )
        }
        // Taken after the slot exists, so the id always matches a row in the list.
        _streamingMessageId.value = _messages[assistantIdx].id

        // Records the job so stop(), reset() and openRecent() can cancel it. It launches on scope,
        // so dispose() cancels it too.
        streamJob = scope.launch {
            val chatId = _currentChatId.value
            // The history is everything before the slot being filled.
            val history = messages.subList(0, assistantIdx).toList()
            // A regeneration sends the slot's other versions as drafts to avoid.
            val priors = if (targetIdx != null) {
                val slot = _messages[assistantIdx]
                slot.alternatives.filterIndexed { i, alt -> i != slot.activeIndex && alt.content.isNotBlank() }
                    .map { it.content }
            } else {
                emptyList()
            }
            val avoid = priors.takeLast(RegenSimilarity.WIRE_PRIOR_LIMIT).map(RegenSimilarity::truncateForWire)
            val wire = PromptBuilder.buildCeMessages(
                persona = activePersona,
                character = speaker,
                chatMessages = history,
                continueNudge = continueNudge,
                replyLength = replyLength,
                cast = castOthers,
                scene = _sharedScenario.value,
            ) + if (avoid.isNotEmpty()) listOf(ChatRequestMessage("system", PromptBuilder.buildCeRegenDirective(avoid))) else emptyList()
            val reasoningOn = if (ctx.ceDirect) ctx.ceReasoningEnabled else ctx.reasoning
            fun wireCharacter(c: PersonaEntry) = WireCharacter(c.id, c.name, c.description, c.personality, c.scenario)
            val request = ChatRequest(
                model = modelId,
                messages = wire,
                stream = true,
                presetId = activePreset.id,
                persona = activePersona?.let { WirePersona(it.name, it.description) },
                character = speaker?.let(::wireCharacter),
                cast = if (isGroup) ctx.cast.map(::wireCharacter) else null,
                scene = _sharedScenario.value,
                modifiers = WireModifiers(
                    replyLength = replyLength,
                    custom = customModifiers.map { WireCustomModifier(it.tag, it.promptInstruction()) },
                    images = gallery.map { WireImageChoice(it.name, it.keywords, it.whenToUse) }.ifEmpty { null },
                    reasoning = reasoningOn,
                ),
                characterId = speaker?.id,
                regenAvoid = avoid.ifEmpty { null },
                reasoning = if (reasoningOn) ReasoningConfig() else null,
                temperature = CePrompt.TEMPERATURE,
                topP = CePrompt.TOP_P,
                maxTokens = if (reasoningOn) CePrompt.MAX_TOKENS_REASONING else CePrompt.MAX_TOKENS,
                blockTags = blockTags,
            )

            val contentBuffer = StringBuilder()
            val reasoningBuffer = StringBuilder()
            val blockBuffers = LinkedHashMap<String, StringBuilder>()
            val reasoningStartMs = Ref.ObjectRef<Long?>()
            val reasoningDurationMs = Ref.ObjectRef<Long?>()
            val truncationReason = Ref.ObjectRef<String?>()
            val lastUiUpdate = Ref.LongRef()
            val lastGuardCheckLen = Ref.IntRef()
            val pendingTickStrength = Ref.FloatRef()
            val lastTickMs = Ref.LongRef()

            // The final text: speaker tags and handoffs removed, then the chosen Polkit transforms.
            fun finalContent(): String {
                var text = visibleContent(isGroup, contentBuffer, speakerName ?: aiFallbackName, allCastNames).trim()
                if (nokoPolkitTrimEmojis) text = stripEmojis(text)
                if (nokoPolkitStructureActions) text = structureActions(text)
                return text
            }

            fun writeFinal() {
                val content = finalContent()
                _messages[assistantIdx] = _messages[assistantIdx].copy(
                    content = content,
                    blocks = finalBlocks(blockBuffers),
                    reasoning = finalReasoning(reasoningBuffer),
                    reasoningMs = reasoningDurationMs.element,
                    truncationReason = truncationReason.element,
                    imageFileName = GalleryTrigger.match(content, gallery)?.fileName,
                )
            }

            // An empty or failed turn leaves no empty row: a new row is removed, a regenerated
            // one goes back to its previous version.
            fun dropEmptySlot() {
                val slot = _messages[assistantIdx]
                if (slot.content.isNotBlank() || slot.blocks.isNotEmpty()) return
                if (targetIdx == null) {
                    _messages.removeAt(assistantIdx)
                } else if (slot.alternatives.size > 1) {
                    val kept = slot.alternatives.filterIndexed { i, _ -> i != slot.activeIndex }
                    val back = kept.last()
                    _messages[assistantIdx] = slot.copy(
                        content = back.content, blocks = back.blocks, imageFileName = back.imageFileName,
                        alternatives = kept, activeIndex = kept.lastIndex,
                    )
                }
            }

            var guardAttempts = 0
            try {
                while (true) {
                    contentBuffer.clear()
                    reasoningBuffer.clear()
                    blockBuffers.clear()
                    reasoningStartMs.element = null
                    reasoningDurationMs.element = null
                    truncationReason.element = null
                    lastGuardCheckLen.element = 0
                    val collector = ChatSessionControllerStreamCollector(
                        reasoningStartMs, reasoningBuffer, lastUiUpdate, this@ChatSessionController, assistantIdx,
                        blockBuffers, reasoningDurationMs, contentBuffer, lastGuardCheckLen, activePersona,
                        speakerName ?: aiFallbackName, castOtherNames, blockTags, pendingTickStrength, lastTickMs,
                        haptics, truncationReason, isGroup, allCastNames,
                    )
                    try {
                        openStream(apiKey, request, ctx.ceDirect).collect(collector)
                    } catch (g: GuardViolationException) {
                        // The guard stopped this draft: re-draw until the budget runs out, then
                        // leave the guard's notice in place of the reply.
                        guardAttempts++
                        if (guardAttempts < MAX_GUARD_ATTEMPTS) continue
                        _messages[assistantIdx] = _messages[assistantIdx].copy(
                            content = g.label, guardBlocked = true, blocks = emptyList(),
                            reasoning = null, reasoningMs = null, imageFileName = null,
                        )
                        haptics.reject()
                        break
                    }
                    writeFinal()
                    val reply = _messages[assistantIdx]
                    if (reply.content.isBlank() && reply.blocks.isEmpty()) {
                        dropEmptySlot()
                        _preflightHint.value = emptyReplyHint
                        haptics.reject()
                        break
                    }
                    if (priors.isNotEmpty() && RegenSimilarity.isTooSimilar(reply.content, priors)) {
                        _preflightHint.value = swipeRetryHint
                    }
                    haptics.confirm()
                    if (streamNotifications && !isVisible) {
                        streamNotifier.show(
                            chatId,
                            speakerName ?: aiFallbackName,
                            reply.content.take(100),
                            speaker?.avatarFileName?.let { runCatching { AvatarStorage.getPath(it).toString() }.getOrNull() },
                        )
                    }
                    break
                }
            } catch (e: CancellationException) {
                // Stopped by the user: keep what streamed so far. A reset or another opened chat
                // has already replaced the rows, so nothing is written then.
                if (_currentChatId.value == chatId) {
                    writeFinal()
                    dropEmptySlot()
                }
                throw e
            } catch (e: Throwable) {
                if (_currentChatId.value == chatId) {
                    writeFinal()
                    dropEmptySlot()
                    haptics.reject()
                    _preflightHint.value = streamErrorText(e, sessionExpiredMsg, turnTooBigHint, ctx.errorCopy)
                }
            } finally {
                if (_currentChatId.value == chatId) {
                    // The streaming id is cleared first, so whoever sees generation end also sees
                    // no row streaming.
                    _streamingMessageId.value = null
                    _isGenerating.value = false
                    save(ctx, markUnread = !isVisible)
                }
            }
        }
    }

    /** The user-facing text for a failed stream; a 402 also latches the capability notice. */
    private fun streamErrorText(e: Throwable, sessionExpiredMsg: String, turnTooBigHint: String, copy: ErrorCopy): String {
        if (e is ApiException) {
            when (e.httpStatus) {
                401 -> return sessionExpiredMsg
                402 -> _cap402Latched.value = true
                413 -> return turnTooBigHint
            }
            return e.message?.takeIf { it.isNotBlank() } ?: copy.generic
        }
        return when (classifyNetworkException(e)) {
            NetworkErrorKind.Unreachable -> copy.unreachable
            NetworkErrorKind.ServerUnreachable -> copy.serverUnreachable
            NetworkErrorKind.Timeout -> copy.timeout
            NetworkErrorKind.TlsFailed -> copy.tlsFailed
            NetworkErrorKind.Generic -> copy.network
            null -> copy.generic
        }
    }

    /**
     * Open a recent chat from its meta row. Loaded messages are only applied
     * if the chat is still the current one when loading finishes.
     */
    suspend fun openRecent(meta: ChatSessionMeta) {
        streamJob?.cancel()
        _isGenerating.value = false
        _streamingMessageId.value = null
        val targetId = meta.id
        _currentChatId.value = targetId
        _characterIdOverride.value = meta.characterId
        _castCharacterIds.value = meta.castCharacterIds
        _sharedScenario.value = meta.sharedScenario
        _chatPresetId.value = meta.presetId
        _chatReplyLength.value = meta.replyLength
        _chatReasoning.value = meta.reasoning
        _chatPersonaId.value = meta.personaId
        _metaDisclosureShownInChat.value = false
        _isSecretChat.value = false

        val cached = store.cachedChat(targetId)
        if (cached != null) {
            // Clearing before the load means a slow load shows an empty chat rather than the
            // previous chat's rows.
            _messages.clear()
            _messages.addAll(cached)
        } else {
            _messages.clear()
            val loaded = store.loadChat(targetId)
            // Loading suspends, and another chat may be opened or created in the meantime. Adding
            // rows only when the id still matches keeps a late load from filling a different chat.
            if (_currentChatId.value == targetId) loaded?.let { _messages.addAll(it) }
        }
        settings.setMidChatActive(true)
        settings.setActiveChatSnapshot(meta.presetId, meta.replyLength, meta.reasoning)
        // Keep the selected character in sync with the opened chat.
        settings.setSelectedCharacterId(meta.characterId)
    }

    fun save(ctx: ChatSessionContext, markUnread: Boolean = false) {
        // Secret chats are never written. Chats with no active character or no non-greeting text
        // are skipped as well.
        if (_isSecretChat.value) return
        val character = ctx.activeCharacter ?: return
        // Only greetings or blank rows means nothing is worth listing, so nothing is persisted.
        val lastMsg = messages.lastOrNull { !it.isGreeting && it.content.isNotBlank() } ?: return
        val youFallback = ctx.youFallback

        // Lock in the chat's persona the first time it is saved.
        if (ctx.rememberChatPersona && _chatPersonaId.value == null) {
            _chatPersonaId.value = ctx.selectedPersonaId
        }
        val personaId = effectivePersonaId(_chatPersonaId.value, ctx.rememberChatPersona, ctx.selectedPersonaId)
        val personaEntry = personaId?.let { id -> ctx.allEntries.firstOrNull { it.id == id } }
        // Preview label: the message's own sender name, else the persona (or
        // the "you" fallback) for user turns and the character for replies.
        val senderName = lastMsg.senderName
            ?: when (lastMsg.role) {
                ChatMessage.Role.USER -> personaEntry?.name ?: youFallback
                ChatMessage.Role.ASSISTANT -> character.name
            }
        // Newlines become spaces so the preview stays on one line. The text is then cut to 100
        // characters, for example a 250-character reply shows its first 100.
        val cleanContent = ctx.stripEmphasisMarkers(lastMsg.content).replace('\n', ' ').trim()
        val preview = "$senderName: ${cleanContent.take(100)}"

        // Fill unset per-chat settings from the live globals.
        if (_chatPresetId.value == null) _chatPresetId.value = ctx.livePresetId
        if (_chatReplyLength.value == null) _chatReplyLength.value = ctx.liveReplyLength
        if (_chatReasoning.value == null) _chatReasoning.value = ctx.liveReasoning

        val meta = ChatSessionMeta(
            id = _currentChatId.value,
            characterId = character.id,
            characterName = character.name,
            avatarFileName = character.avatarFileName,
            lastMessagePreview = preview,
            updatedAt = Clock.System.now().toEpochMilliseconds(),
            messageCount = messages.count { !it.isGreeting },
            personaName = personaEntry?.name,
            personaAvatarFileName = personaEntry?.avatarFileName,
            presetId = _chatPresetId.value ?: ctx.livePresetId,
            replyLength = ctx.replyLength,
            reasoning = ctx.reasoning,
            hasUnread = markUnread,
            personaId = personaEntry?.id,
            castCharacterIds = _castCharacterIds.value,
            sharedScenario = _sharedScenario.value,
        )
        // Snapshot the list — persist runs after the caller returns.
        val chatId = _currentChatId.value
        // The snapshot is a copy taken now. The launched save must not see later edits or a reset
        // of the live state list.
        val snapshot = messages.toList()
        // Runs on persistScope, not scope. A save queued just before dispose() still reaches the
        // store.
        persistScope.launch { store.saveChat(chatId, snapshot, meta) }
    }

    fun editMessage(ctx: ChatSessionContext, messageId: String, content: String) {
        val idx = _messages.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        _messages[idx] = _messages[idx].copy(content = content)
        save(ctx)
    }

    fun rollbackTo(ctx: ChatSessionContext, messageId: String) {
        val idx = _messages.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        // Nothing after the target means nothing to remove, so the save is skipped.
        if (_messages.size <= idx + 1) return
        // Removes from the end until the target message is last. For 5 rows and idx 1, three
        // removals leave 2 rows.
        while (_messages.size > idx + 1) _messages.removeAt(_messages.lastIndex)
        save(ctx)
    }

    fun deleteMessage(ctx: ChatSessionContext, messageId: String) {
        val idx = _messages.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        _messages.removeAt(idx)
        save(ctx)
    }

    /** Swipes the target AI message by [direction] (+1 right, -1 left); a
     *  no-op when [ChatMessage.swipeTo] can't move. */
    fun swipeAlternative(ctx: ChatSessionContext, messageId: String, direction: Int) {
        val idx = _messages.indexOfFirst { it.id == messageId }
        if (idx < 0) return
        val current = _messages[idx]
        val swiped = current.swipeTo(current.activeIndex + direction)
        // swipeTo returns the same reference when it couldn't move.
        if (swiped === current) return
        _messages[idx] = swiped
        save(ctx)
    }

    /** Test-only seed. */
    internal fun seedMessagesForTest(vararg seed: ChatMessage) {
        _messages.addAll(seed)
    }

    /** Cancels the controller scope; the persist scope is left running. */
    fun dispose() {
        // persistScope is left alive so pending saves can finish.
        scope.cancel()
    }
}
