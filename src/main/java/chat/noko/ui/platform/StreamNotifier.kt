package chat.noko.ui.platform

/**
 * In-frame notification returned by [rememberStreamNotifier].
 *
 * This implementation is a no-op.
 */
class StreamNotifier {
    /**
     * Every argument is ignored, including a null avatarPath, so callers get no in-frame
     * notification.
     */
    fun show(chatId: String, senderName: String, body: String, avatarPath: String?) {
        // No-op.
    }

    /** A stalled stream's notice; ignored here like [show]. */
    fun reportSlow(chatId: String, title: String, partial: String) {
        // No-op.
    }
}
