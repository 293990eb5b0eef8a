package chat.noko.ui.screens.chat

/** Pages of the chat settings menu. */
internal enum class ChatSettingsPage { MAIN, MODIFIERS, APPEARANCE, BEHAVIOR }
