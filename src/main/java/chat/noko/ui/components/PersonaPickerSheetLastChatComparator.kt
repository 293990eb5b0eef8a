package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import kotlin.comparisons.compareValues

/**
 * Descending on the latest chat activity, with personas that have no recorded
 * chat pushed to the very bottom (they all tie at `Long.MIN_VALUE`). The
 * [previous] comparator is consulted first.
 */
internal class PersonaPickerSheetLastChatComparator(
    private val previous: Comparator<PersonaEntry>,
    private val lastChatAt: HashMap<String, Long>,
) : Comparator<PersonaEntry> {
    /**
     * Two personas without a recorded chat both map to Long.MIN_VALUE and compare equal, keeping
     * their previous order under a stable sort.
     */
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int {
        val previousResolved = previous.compare(a, b)
        return if (previousResolved != 0) {
            previousResolved
        } else {
            // Arguments are swapped, b before a, so a later timestamp sorts first.
            compareValues(lastChatAt[b.id] ?: Long.MIN_VALUE, lastChatAt[a.id] ?: Long.MIN_VALUE)
        }
    }
}
