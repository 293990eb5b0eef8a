package chat.noko.ui.screens

import chat.noko.model.PersonaEntry

/**
 * Comparator that sorts a persona list by how often the persona is used.
 * Most-frequently-used personas rank first.
 */
private class ChatCountComparator<T>(
    private val chatCounts: Map<PersonaEntry, Int>,
) : Comparator<T> {
    /**
     * Arguments are swapped so higher counts sort first. A persona missing from the map counts as
     * 0. Casting a non-PersonaEntry element throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        chatCounts[b as PersonaEntry].orDefault(0).compareTo(
            chatCounts[a as PersonaEntry].orDefault(0),
        )

    private fun Int?.orDefault(default: Int): Int = this ?: default
}
