/*
 * Turns a long press on the send control into the action chosen in settings: nothing, toggling zen
 * mode, or starting a new regular or private chat. Plain constructor values are fixed when the
 * handler is built. The State holders are read through their current value. For a new chat, the
 * holders themselves are passed on to startNewChat. Each gesture waits for a finger down and then
 * for the long-press timeout. On a long press it gives haptic feedback, runs the action, and
 * writes a timestamp into the shared sendBlockUntilMs.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import chat.noko.core.ChatSessionController
import chat.noko.core.SendLongPressAction
import chat.noko.core.StreamCompleteNotifier
import chat.noko.core.api.ErrorCopy
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset
import chat.noko.ui.platform.NokoHaptics
import kotlin.time.Clock

/**
 * Because quotaExceeded is a plain Boolean captured at construction, a handler built while it is
 * true never listens for any gesture.
 */
@Suppress("LongMethod")
internal class ChatScreenPointerHandler(
    private val quotaExceeded: Boolean,
    private val haptics: NokoHaptics,
    private val onToggleZenMode: () -> Unit,
    private val sendLongPressAction: State<SendLongPressAction>,
    private val controller: ChatSessionController,
    private val activeCharacter: PersonaEntry,
    private val activePersona: PersonaEntry?,
    private val ceDirect: Boolean,
    private val activePreset: PromptPreset,
    private val castCharacters: List<PersonaEntry>,
    private val replyLength: String,
    private val reasoningOn: Boolean,
    private val nokoPolkitTrimEmojis: Boolean,
    private val nokoPolkitStructureActions: Boolean,
    private val isVisible: Boolean,
    private val commonYouFallback: String,
    private val turnTooBigHint: String,
    private val swipeRetryHint: String,
    private val emptyReplyHint: String,
    private val sessionExpiredMsg: String,
    private val errorCopy: ErrorCopy,
    private val aiFallbackName: String,
    private val chatHaptics: ChatHapticsAdapter,
    private val streamCompleteNotifier: StreamCompleteNotifier,
    private val modelId: State<String>,
    private val apiKey: State<String>,
    private val ceReasoningEnabled: State<Boolean>,
    private val livePresetId: State<String>,
    private val liveReplyLength: State<String>,
    private val liveReasoning: State<Boolean>,
    private val rememberChatPersona: State<Boolean>,
    private val selectedPersonaId: State<String>,
    private val allEntries: State<List<PersonaEntry>>,
    private val streamNotifications: State<Boolean>,
    private val sendBlockUntilMs: MutableState<Long>,
) : PointerInputEventHandler {
    // Returning early here installs no gesture loop at all, so this handler ignores every touch.
    override suspend fun PointerInputScope.invoke() {
        // Long-press actions are disabled while the quota is exceeded.
        if (quotaExceeded) return
        // Each pass of this loop covers one gesture, from the first finger down until all pointers
        // are up, and then it starts over.
        awaitEachGesture {
            // Passing requireUnconsumed = false lets a down event that another modifier already
            // consumed still start long-press tracking.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Only fires when the hold passes the long-press timeout; a quick
            // tap fires nothing.
            val held = awaitLongPressOrCancellation(down.id)
            // The result is null when the finger lifts or the gesture is cancelled before the
            // timeout. The NOTHING check also skips the haptic when no action is configured.
            if (held != null && sendLongPressAction.value !=
                SendLongPressAction.NOTHING
            ) {
                // Haptic feedback comes before the action, so it plays even if starting a chat
                // takes time.
                haptics.longPress()
                val action = sendLongPressAction.value
                // After any branch, sending is blocked until 500 ms past the current time. For
                // example, a press resolved at epoch 1_000_000 ms sets the value to 1_000_500.
                when (action) {
                    // The guard above already filters this value; the branch does nothing.
                    SendLongPressAction.NOTHING -> Unit
                    SendLongPressAction.ZEN -> onToggleZenMode()
                    // Live settings go to startNewChat as State holders rather than as their
                    // current values.
                    SendLongPressAction.NEW_CHAT ->
                        startNewChat(
                            controller, activeCharacter, activePersona, ceDirect, activePreset,
                            castCharacters, replyLength, reasoningOn, nokoPolkitTrimEmojis, nokoPolkitStructureActions, isVisible,
                            commonYouFallback, turnTooBigHint, swipeRetryHint, emptyReplyHint,
                            sessionExpiredMsg, errorCopy, aiFallbackName, chatHaptics,
                            streamCompleteNotifier, modelId, apiKey, ceReasoningEnabled,
                            livePresetId, liveReplyLength, liveReasoning,
                            rememberChatPersona, selectedPersonaId, allEntries,
                            streamNotifications, private = false,
                        )
                    // This call is the same as the NEW_CHAT one except that private is true.
                    SendLongPressAction.NEW_SECRET_CHAT ->
                        startNewChat(
                            controller, activeCharacter, activePersona, ceDirect, activePreset,
                            castCharacters, replyLength, reasoningOn, nokoPolkitTrimEmojis, nokoPolkitStructureActions, isVisible,
                            commonYouFallback, turnTooBigHint, swipeRetryHint, emptyReplyHint,
                            sessionExpiredMsg, errorCopy, aiFallbackName, chatHaptics,
                            streamCompleteNotifier, modelId, apiKey, ceReasoningEnabled,
                            livePresetId, liveReplyLength, liveReasoning,
                            rememberChatPersona, selectedPersonaId, allEntries,
                            streamNotifications, private = true,
                        )
                }
                // Debounce: block sending for a short moment after the long press.
                sendBlockUntilMs.value = Clock.System.now().toEpochMilliseconds() + 500
            }
        }
    }
}
