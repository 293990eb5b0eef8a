package chat.noko.core

import chat.noko.core.api.ErrorCopy
import chat.noko.model.PersonaEntry
import chat.noko.model.PromptPreset

// Snapshot of the values the engine needs to send / regenerate a turn.
data class ChatSessionContext(
  val modelId: String,
  val apiKey: String,
  val ceDirect: Boolean = false,
  val ceReasoningEnabled: Boolean = false,
  val activePreset: PromptPreset,
  val activePersona: PersonaEntry?,
  val activeCharacter: PersonaEntry?,
  val cast: List<PersonaEntry> = emptyList(),
  val replyLength: String,
  val reasoning: Boolean = false,
  val nokoPolkitTrimEmojis: Boolean,
  val nokoPolkitStructureActions: Boolean,
  // Persisted live preset values.
  val livePresetId: String,
  val liveReplyLength: String,
  val liveReasoning: Boolean = false,
  val rememberChatPersona: Boolean,
  val selectedPersonaId: String?,
  val allEntries: List<PersonaEntry>,
  val streamNotifications: Boolean,
  val isVisible: Boolean,
  // Localized fallback label for the user.
  val youFallback: String,
  // Localized UI hints.
  val turnTooBigHint: String,
  val swipeRetryHint: String,
  val emptyReplyHint: String,
  // Localized error string for an expired session.
  val sessionExpiredMsg: String,
  // Pre-built ErrorCopy with localized strings.
  val errorCopy: ErrorCopy,
  // Localized fallback name for the AI.
  val aiFallbackName: String,
  // Stateless text transforms.
  val stripEmojis: (String) -> String,
  val structureActions: (String) -> String,
  val stripEmphasisMarkers: (String) -> String,
  // Effects: haptic feedback and stream-complete notification.
  val haptics: ChatHaptics,
  val streamNotifier: StreamCompleteNotifier,
)
