package chat.noko.ui.components

/**
 * Dispatches a back request to the most recently registered enabled entry.
 */
class SwipeBackDispatcher {
    class Entry(var enabled: Boolean, var onBack: () -> Unit)

    // The last enabled entry handles back.
    internal val entries = mutableListOf<Entry>()

    fun trigger(): Boolean {
        /**
         * Disabled entries are skipped; false means no entry took the back request.
         */
        val top = entries.lastOrNull { it.enabled } ?: return false
        top.onBack()
        return true
    }
}
