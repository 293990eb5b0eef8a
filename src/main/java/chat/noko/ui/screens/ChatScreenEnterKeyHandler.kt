/*
 * Turns a key event into a chat send: the handler is a plain function object from KeyEvent to
 * Boolean, so it can be passed wherever a key callback of that shape is expected. It is built with
 * the screen's state and settings, and a qualifying press forwards all of them to
 * sendTypedMessage. Values held in State or MutableState, such as isGenerating and input, are read
 * when the event arrives. Plain values, such as messages, activePersona and isVisible, stay as
 * they were when this handler was constructed. The Boolean result reports whether the press was
 * consumed.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

import chat.noko.core.ChatSessionController
import chat.noko.core.StreamCompleteNotifier
import chat.noko.core.api.ErrorCopy
import chat.noko.core.platform.PlatformInfo
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.ui.platform.NokoHaptics

import kotlinx.coroutines.CoroutineScope

// On desktop, Enter sends the typed draft and consumes the key. Shift+Enter, a blank draft or a reply
// still in flight leave the press unhandled.
internal class ChatScreenEnterKeyHandler(
    private val isGenerating: State<Boolean>,
    private val input: MutableState<TextFieldValue>,
    private val activePersona: PersonaEntry,
    private val messages: List<ChatMessage>,
    private val haptics: NokoHaptics,
    private val controller: ChatSessionController,
    private val turnTooBigHint: String,
    private val usageRemainingMicros: Long?,
    private val isGroupChat: Boolean,
    private val activeCharacter: PersonaEntry,
    private val castCharacters: List<PersonaEntry>,
    private val modelReserveInputMicrosPerMtok: State<Long>,
    private val warnShortFirstMessage: State<Boolean>,
    private val shortFirstWarnShownInChat: State<Boolean>,
    private val pendingShortFirstSend: MutableState<ChatMessage?>,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val ceDirect: Boolean,
    private val activePreset: PromptPreset?,
    private val replyLength: String?,
    private val reasoningOn: Boolean,
    private val nokoPolkitTrimEmojis: Boolean,
    private val nokoPolkitStructureActions: Boolean,
    private val isVisible: Boolean,
    private val commonYouFallback: String,
    private val swipeRetryHint: String,
    private val emptyReplyHint: String,
    private val sessionExpiredMsg: String,
    private val errorCopy: ErrorCopy,
    private val aiFallbackName: String,
    private val chatHaptics: ChatHapticsAdapter,
    private val streamCompleteNotifier: StreamCompleteNotifier,
    private val modelId: State<String>,
    private val apiKey: State<String?>,
    private val ceReasoningEnabled: State<Boolean?>,
    private val livePresetId: State<String?>,
    private val liveReplyLength: State<String?>,
    private val liveReasoning: State<Boolean?>,
    private val rememberChatPersona: State<Boolean>,
    private val selectedPersonaId: State<String?>,
    private val allEntries: State<List<PersonaEntry>>,
    private val streamNotifications: State<Boolean>,
    private val showAiDisclosure: MutableState<Boolean>,
    private val metaDisclosureShownInChat: State<Boolean>,
    private val listState: LazyListState,
    private val reduceMotion: State<Boolean>,
) : (KeyEvent) -> Boolean {
    // Gets its result from one combined condition: either every check passes and the draft is
    // sent, or nothing happens and false is returned.
    override fun invoke(event: KeyEvent): Boolean {
        // Starts false so that any press failing a check is reported as not consumed.
        var handled = false
        // The && chain short-circuits in order, so off desktop no other check runs. Only KeyDown
        // counts, so the matching key-up of the same press cannot send a second time. For example,
        // a draft of three spaces fails isBlank and is not sent. A Shift+Enter press fails the
        // shift check, and an Enter press while isGenerating is true fails the generating check.
        if (PlatformInfo.isDesktop &&
            event.type == KeyEventType.KeyDown &&
            event.key == Key.Enter &&
            !event.isShiftPressed &&
            !isGenerating.value && !input.value.text.isBlank()
        ) {
            // Every constructor field is passed through unchanged by name, so a field added here
            // must also be added to this call to reach the send logic.
            sendTypedMessage(
                persona = activePersona, messages = messages, haptics = haptics, input = input,
                controller = controller, turnTooBigHint = turnTooBigHint, usageRemainingMicros = usageRemainingMicros,
                isGroupChat = isGroupChat, activeCharacter = activeCharacter, castCharacters = castCharacters,
                modelReserveInputMicrosPerMtok = modelReserveInputMicrosPerMtok,
                warnShortFirstMessage = warnShortFirstMessage, shortFirstWarnShownInChat = shortFirstWarnShownInChat,
                pendingShortFirstSend = pendingShortFirstSend, keyboard = keyboard, scope = scope,
                ceDirect = ceDirect, activePreset = activePreset, replyLength = replyLength,
                reasoningOn = reasoningOn, nokoPolkitTrimEmojis = nokoPolkitTrimEmojis,
                nokoPolkitStructureActions = nokoPolkitStructureActions, isVisible = isVisible,
                commonYouFallback = commonYouFallback, swipeRetryHint = swipeRetryHint,
                emptyReplyHint = emptyReplyHint, sessionExpiredMsg = sessionExpiredMsg,
                errorCopy = errorCopy, aiFallbackName = aiFallbackName, chatHaptics = chatHaptics,
                streamCompleteNotifier = streamCompleteNotifier, modelId = modelId, apiKey = apiKey,
                ceReasoningEnabled = ceReasoningEnabled, livePresetId = livePresetId,
                liveReplyLength = liveReplyLength, liveReasoning = liveReasoning,
                rememberChatPersona = rememberChatPersona, selectedPersonaId = selectedPersonaId,
                allEntries = allEntries, streamNotifications = streamNotifications,
                showAiDisclosure = showAiDisclosure, metaDisclosureShownInChat = metaDisclosureShownInChat,
                listState = listState, reduceMotion = reduceMotion,
            )
            // Set only after sendTypedMessage returns; if that call throws, the exception
            // propagates and no result is returned.
            handled = true
        }
        // A false result leaves the event for other handlers to act on.
        return handled
    }
}
