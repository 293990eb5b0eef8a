/*
 * Two-value enum that chooses between global defaults and the current chat.
 */
package chat.noko.ui.screens.chat

enum class ChatPreferenceScope {
    GLOBAL_DEFAULTS,
    CURRENT_CHAT
}
