/*
 * Sorts persona entries by most recent chat first, using the supplied map keyed by id; entries
 * missing from it count as Long.MIN_VALUE and so sink to the end.
 */
package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import java.util.Comparator

private class LastChatComparator(
    private val lastChatAt: HashMap<String, Long>,
) : Comparator<PersonaEntry> {
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int =
        (lastChatAt[b.id] ?: Long.MIN_VALUE).compareTo(lastChatAt[a.id] ?: Long.MIN_VALUE)
}
