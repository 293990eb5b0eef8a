/*
 * Sorts persona entries by message count, highest first, reading counts from the supplied map
 * keyed by id; ids absent from it count as zero.
 */
package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import java.util.Comparator

private class MessageCountComparator(
    private val messagesWith: HashMap<String, Int>,
) : Comparator<PersonaEntry> {
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int =
        (messagesWith[b.id] ?: 0).compareTo(messagesWith[a.id] ?: 0)
}
