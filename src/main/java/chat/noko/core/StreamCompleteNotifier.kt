package chat.noko.core

/**
 * Shows a notification once a streamed reply has completed.
 */
interface StreamCompleteNotifier {
    /**
     * avatarPath may be null when the sender has no avatar image.
     */
    fun show(chatId: String, senderName: String, preview: String, avatarPath: String?)
}
