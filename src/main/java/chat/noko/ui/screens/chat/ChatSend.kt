/*
 * Builds the per-turn engine settings and runs the two chat entry points that use them.
 * chatSessionContext reads the raw settings, lets the active character's required and blocked
 * modifiers override the reply length, reasoning and formatting toggles, and attaches the text
 * post-processors declared above as function references. sendTypedMessage checks the draft in a
 * fixed order: empty text, cost preflight, the short-opener hold, then the AI disclosure. Only
 * after these checks does it clear the field, build a context, hand the message to the controller
 * and scroll to the end. startNewChat builds the same context and asks the controller for a fresh
 * chat. Both read every State's current value, so the context is a snapshot taken at call time.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import chat.noko.core.AiDisclosureClassifier
import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionContext
import chat.noko.core.ChatSessionController
import chat.noko.core.MessageEffortClassifier
import chat.noko.core.PromptBuilder
import chat.noko.core.StreamCompleteNotifier
import chat.noko.core.api.ErrorCopy
import chat.noko.model.ChatMessage
import chat.noko.model.MODIFIER_ID_AUTO_FORMAT
import chat.noko.model.MODIFIER_ID_REASONING
import chat.noko.model.MODIFIER_ID_REPLY_LENGTH
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.model.REPLY_LENGTH_AUTO
import chat.noko.model.clampChoiceModifier
import chat.noko.model.clampToggleModifier
import chat.noko.ui.util.stripEmphasisMarkers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Emoji, pictographs, flags, dingbats and the joiners/selectors that glue them together. */
private val emojiRe = Regex(
    "[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0F}\\x{200D}\\x{20E3}\\x{E0020}-\\x{E007F}]",
)

/** Polkit "trim emojis": drops emoji and the spaces they leave doubled. */
internal fun stripEmojis(text: String): String =
    emojiRe.replace(text, "").replace(Regex("[ \\t]{2,}"), " ").lines().joinToString("\n") { it.trimEnd() }.trim()

/** An action span: text wrapped in single asterisks on one line. */
private val actionRe = Regex("\\*[^*\\n]+\\*")

/** Polkit "structure actions": every *action* span stands in its own paragraph, apart from speech. */
internal fun structureActions(text: String): String {
    // Speech and action chunks are collected in reading order, with each action kept whole as one
    // element.
    val parts = mutableListOf<String>()
    var last = 0
    // An asterisk with no closing partner on the same line never matches, so it stays inside the
    // speech around it.
    for (m in actionRe.findAll(text)) {
        parts += text.substring(last, m.range.first)
        parts += m.value
        // The cursor moves just past the closing asterisk, so the next speech slice starts right
        // after the action.
        last = m.range.last + 1
    }
    // Any text after the last action, or the whole text when nothing matched, becomes the final
    // chunk.
    parts += text.substring(last)
    // Trimming and dropping empty chunks removes the slices left between adjacent actions or at
    // the edges. For example, "Hi *waves* there" becomes "Hi", "*waves*" and "there", joined by
    // blank lines. Empty input gives an empty string.
    return parts.map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
}

/** The engine's snapshot of the chat settings, hints and effects for one turn. */
internal fun chatSessionContext(
    modelId: String,
    apiKey: String,
    ceDirect: Boolean,
    ceReasoningEnabled: Boolean,
    activePreset: PromptPreset?,
    activePersona: PersonaEntry?,
    activeCharacter: PersonaEntry?,
    castCharacters: List<PersonaEntry>,
    replyLength: String?,
    reasoningOn: Boolean,
    nokoPolkitTrimEmojis: Boolean,
    nokoPolkitStructureActions: Boolean,
    livePresetId: String,
    liveReplyLength: String,
    liveReasoning: Boolean,
    rememberChatPersona: Boolean,
    selectedPersonaId: String?,
    allEntries: List<PersonaEntry>,
    streamNotifications: Boolean,
    isVisible: Boolean,
    commonYouFallback: String,
    turnTooBigHint: String,
    swipeRetryHint: String,
    emptyReplyHint: String,
    sessionExpiredMsg: String,
    errorCopy: ErrorCopy,
    aiFallbackName: String,
    chatHaptics: ChatHaptics,
    streamCompleteNotifier: StreamCompleteNotifier,
): ChatSessionContext = ChatSessionContext(
    modelId = modelId,
    apiKey = apiKey,
    ceDirect = ceDirect,
    ceReasoningEnabled = ceReasoningEnabled,
    activePreset = activePreset ?: PromptPreset(livePresetId, ""),
    activePersona = activePersona,
    activeCharacter = activeCharacter,
    cast = castCharacters,
    // The character's required and blocked modifiers bind the user's choices.
    replyLength = clampChoiceModifier(
        MODIFIER_ID_REPLY_LENGTH, replyLength ?: liveReplyLength, REPLY_LENGTH_AUTO,
        activeCharacter?.requiredModifiers.orEmpty(), activeCharacter?.blockedModifiers.orEmpty(),
    ),
    reasoning = clampToggleModifier(
        MODIFIER_ID_REASONING, reasoningOn,
        activeCharacter?.requiredModifiers.orEmpty(), activeCharacter?.blockedModifiers.orEmpty(),
    ),
    nokoPolkitTrimEmojis = clampToggleModifier(
        MODIFIER_ID_AUTO_FORMAT, nokoPolkitTrimEmojis,
        activeCharacter?.requiredModifiers.orEmpty(), activeCharacter?.blockedModifiers.orEmpty(),
    ),
    nokoPolkitStructureActions = clampToggleModifier(
        MODIFIER_ID_AUTO_FORMAT, nokoPolkitStructureActions,
        activeCharacter?.requiredModifiers.orEmpty(), activeCharacter?.blockedModifiers.orEmpty(),
    ),
    livePresetId = livePresetId,
    liveReplyLength = liveReplyLength,
    liveReasoning = liveReasoning,
    rememberChatPersona = rememberChatPersona,
    selectedPersonaId = selectedPersonaId,
    allEntries = allEntries,
    streamNotifications = streamNotifications,
    isVisible = isVisible,
    youFallback = commonYouFallback,
    turnTooBigHint = turnTooBigHint,
    swipeRetryHint = swipeRetryHint,
    emptyReplyHint = emptyReplyHint,
    sessionExpiredMsg = sessionExpiredMsg,
    errorCopy = errorCopy,
    aiFallbackName = aiFallbackName,
    stripEmojis = ::stripEmojis,
    structureActions = ::structureActions,
    stripEmphasisMarkers = ::stripEmphasisMarkers,
    haptics = chatHaptics,
    streamNotifier = streamCompleteNotifier,
)

/**
 * Sends the typed draft: a turn that would cost more than the usage left only shows a hint; a
 * short first message is held for the warning dialog (once per chat, while the warning is on);
 * otherwise the draft is cleared and the message goes to the engine, which streams the reply.
 */
internal fun sendTypedMessage(
    persona: PersonaEntry?,
    messages: List<ChatMessage>,
    haptics: chat.noko.ui.platform.NokoHaptics,
    input: MutableState<TextFieldValue>,
    controller: ChatSessionController,
    turnTooBigHint: String,
    usageRemainingMicros: Long?,
    isGroupChat: Boolean,
    activeCharacter: PersonaEntry?,
    castCharacters: List<PersonaEntry>,
    modelReserveInputMicrosPerMtok: State<Long>,
    warnShortFirstMessage: State<Boolean>,
    shortFirstWarnShownInChat: State<Boolean>,
    pendingShortFirstSend: MutableState<ChatMessage?>,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    ceDirect: Boolean,
    activePreset: PromptPreset?,
    replyLength: String?,
    reasoningOn: Boolean,
    nokoPolkitTrimEmojis: Boolean,
    nokoPolkitStructureActions: Boolean,
    isVisible: Boolean,
    commonYouFallback: String,
    swipeRetryHint: String,
    emptyReplyHint: String,
    sessionExpiredMsg: String,
    errorCopy: ErrorCopy,
    aiFallbackName: String,
    chatHaptics: ChatHaptics,
    streamCompleteNotifier: StreamCompleteNotifier,
    modelId: State<String>,
    apiKey: State<String?>,
    ceReasoningEnabled: State<Boolean?>,
    livePresetId: State<String?>,
    liveReplyLength: State<String?>,
    liveReasoning: State<Boolean?>,
    rememberChatPersona: State<Boolean>,
    selectedPersonaId: State<String?>,
    allEntries: State<List<PersonaEntry>>,
    streamNotifications: State<Boolean>,
    showAiDisclosure: MutableState<Boolean>,
    metaDisclosureShownInChat: State<Boolean>,
    listState: LazyListState,
    reduceMotion: State<Boolean>,
) {
    // The draft is trimmed before both the check and the send, so a whitespace-only draft does
    // nothing and stays in the field.
    val text = input.value.text.trim()
    if (text.isEmpty()) return
    // The message is built before any check runs because the preflight prices this exact object
    // and the short-opener hold stores it.
    val message = ChatMessage(
        role = ChatMessage.Role.USER,
        content = text,
        senderName = persona?.name,
        senderAvatarFileName = persona?.avatarFileName,
    )
    // Preflight: the turn's estimated input cost against the usage left.
    if (usageRemainingMicros != null) {
        // The estimate covers the whole history plus the new message. Sender attribution is
        // requested only in group chats, so the priced wire matches what a group turn would carry.
        val wire = PromptBuilder.buildMessages(messages + message, attributeSenders = isGroupChat)
        // The cast is passed only for group chats; a one-to-one chat is priced without it.
        val cost = PromptBuilder.estimateTurnMicros(
            wire, persona, activeCharacter, modelReserveInputMicrosPerMtok.value,
            if (isGroupChat) castCharacters else emptyList(),
        )
        // Only a cost strictly above the remaining usage is rejected, so 500 remaining with an
        // estimated 500 still sends, while 501 shows the hint. When the remaining usage is null,
        // the preflight is skipped entirely. Returning here leaves the draft in the field.
        if (cost > usageRemainingMicros) {
            haptics.reject()
            controller.setPreflightHint(turnTooBigHint)
            return
        }
    }
    // A short opener is held back once per chat so the user can improve it or send it anyway.
    if (warnShortFirstMessage.value && !shortFirstWarnShownInChat.value &&
        messages.none { it.role == ChatMessage.Role.USER } &&
        MessageEffortClassifier.isLowEffortFirstMessage(text)
    ) {
        // The warning is marked as shown before the message is held, so the next send in this chat
        // skips this check. The check applies only while the chat has no user message yet.
        controller.markShortFirstWarnShown()
        // The message is parked rather than sent, and the input is not cleared, so the dialog can
        // either send this stored message or let the user keep editing.
        pendingShortFirstSend.value = message
        return
    }
    // A crisis message always shows the disclosure; a question about talking to an AI shows it
    // once per chat.
    when (AiDisclosureClassifier.classify(text)) {
        // Neither disclosure case returns, so the message is still sent while the disclosure flag
        // is raised. A crisis match raises the flag every time, with no per-chat limit.
        AiDisclosureClassifier.Disclosure.CRISIS -> showAiDisclosure.value = true
        // A meta question is marked before the flag is raised, so later meta messages in the same
        // chat send without the disclosure.
        AiDisclosureClassifier.Disclosure.META -> if (!metaDisclosureShownInChat.value) {
            controller.markMetaDisclosureShown()
            showAiDisclosure.value = true
        }
        null -> Unit
    }
    // The field is cleared only here, after every check that can return early, so a rejected or
    // held draft is never lost.
    input.value = TextFieldValue("")
    keyboard?.hide()
    // Null settings are given defaults here: an empty API key, reasoning flags off, an empty
    // preset id and automatic reply length.
    val ctx = chatSessionContext(
        modelId = modelId.value,
        apiKey = apiKey.value.orEmpty(),
        ceDirect = ceDirect,
        ceReasoningEnabled = ceReasoningEnabled.value ?: false,
        activePreset = activePreset,
        activePersona = persona,
        activeCharacter = activeCharacter,
        castCharacters = castCharacters,
        replyLength = replyLength,
        reasoningOn = reasoningOn,
        nokoPolkitTrimEmojis = nokoPolkitTrimEmojis,
        nokoPolkitStructureActions = nokoPolkitStructureActions,
        livePresetId = livePresetId.value.orEmpty(),
        liveReplyLength = liveReplyLength.value ?: REPLY_LENGTH_AUTO,
        liveReasoning = liveReasoning.value ?: false,
        rememberChatPersona = rememberChatPersona.value,
        selectedPersonaId = selectedPersonaId.value,
        allEntries = allEntries.value,
        streamNotifications = streamNotifications.value,
        isVisible = isVisible,
        commonYouFallback = commonYouFallback,
        turnTooBigHint = turnTooBigHint,
        swipeRetryHint = swipeRetryHint,
        emptyReplyHint = emptyReplyHint,
        sessionExpiredMsg = sessionExpiredMsg,
        errorCopy = errorCopy,
        aiFallbackName = aiFallbackName,
        chatHaptics = chatHaptics,
        streamCompleteNotifier = streamCompleteNotifier,
    )
    // The same message object that passed the checks is sent with the context just built.
    controller.send(ctx, message)
    // Scrolling runs in a coroutine because both scroll calls suspend.
    scope.launch {
        // With an empty list the count is 0, so last becomes -1 and no scroll happens.
        val last = listState.layoutInfo.totalItemsCount - 1
        if (last >= 0) {
            // When reduce motion is on, the list jumps to the last item instead of animating.
            if (reduceMotion.value) listState.scrollToItem(last) else listState.animateScrollToItem(last)
        }
    }
}

/**
 * Starts a fresh chat with the active character (or the group cast), seeding its greetings; a
 * [private] chat is a secret one and is never saved.
 */
internal fun startNewChat(
    controller: ChatSessionController,
    activeCharacter: PersonaEntry?,
    activePersona: PersonaEntry?,
    ceDirect: Boolean,
    activePreset: PromptPreset?,
    castCharacters: List<PersonaEntry>,
    replyLength: String?,
    reasoningOn: Boolean,
    nokoPolkitTrimEmojis: Boolean,
    nokoPolkitStructureActions: Boolean,
    isVisible: Boolean,
    commonYouFallback: String,
    turnTooBigHint: String,
    swipeRetryHint: String,
    emptyReplyHint: String,
    sessionExpiredMsg: String,
    errorCopy: ErrorCopy,
    aiFallbackName: String,
    chatHaptics: ChatHaptics,
    streamCompleteNotifier: StreamCompleteNotifier,
    modelId: State<String>,
    apiKey: State<String?>,
    ceReasoningEnabled: State<Boolean?>,
    livePresetId: State<String?>,
    liveReplyLength: State<String?>,
    liveReasoning: State<Boolean?>,
    rememberChatPersona: State<Boolean>,
    selectedPersonaId: State<String?>,
    allEntries: State<List<PersonaEntry>>,
    streamNotifications: State<Boolean>,
    private: Boolean,
    sharedScenario: String? = controller.sharedScenario.value,
) {
    // The arguments are positional, so their order must follow chatSessionContext's parameter
    // list. Several neighbouring parameters are Strings or Booleans, so a swap would still
    // compile.
    val ctx = chatSessionContext(
        modelId.value, apiKey.value.orEmpty(), ceDirect, ceReasoningEnabled.value ?: false, activePreset,
        activePersona, activeCharacter, castCharacters, replyLength, reasoningOn, nokoPolkitTrimEmojis,
        nokoPolkitStructureActions, livePresetId.value.orEmpty(), liveReplyLength.value ?: REPLY_LENGTH_AUTO,
        liveReasoning.value ?: false, rememberChatPersona.value, selectedPersonaId.value, allEntries.value,
        streamNotifications.value, isVisible, commonYouFallback, turnTooBigHint, swipeRetryHint, emptyReplyHint,
        sessionExpiredMsg, errorCopy, aiFallbackName, chatHaptics, streamCompleteNotifier,
    )
    // The tap haptic fires before the controller starts the new chat.
    chatHaptics.tap()
    // The greeting names the user by the active persona, or by the common fallback when there is
    // none. The character id is null when no character is active. sharedScenario defaults to the
    // controller's value read at call time.
    controller.newChat(
        ctx,
        secret = private,
        characterId = activeCharacter?.id,
        greetingCharacter = activeCharacter,
        greetingUserName = activePersona?.name ?: commonYouFallback,
        cast = castCharacters,
        sharedScenario = sharedScenario,
    )
}
