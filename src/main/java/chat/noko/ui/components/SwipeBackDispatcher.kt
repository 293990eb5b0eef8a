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
        val top = topEnabled() ?: return false
        top.onBack()
        return true
    }

    /** The entry that would handle back now: the last enabled one, or null. */
    fun topEnabled(): Entry? = entries.lastOrNull { it.enabled }
}
