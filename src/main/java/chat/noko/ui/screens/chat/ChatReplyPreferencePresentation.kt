/*
 * Bundles a reply length string with reasoning and editable flags for display.
 */
package chat.noko.ui.screens.chat

internal data class ChatReplyPreferencePresentation(
    val replyLength: String,
    val reasoning: Boolean,
    val editable: Boolean
)
