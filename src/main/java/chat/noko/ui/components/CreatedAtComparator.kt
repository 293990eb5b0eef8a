/*
 * Sorts persona entries newest first by comparing b's createdAt against a's, which reverses the
 * natural ascending order.
 */
package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import java.util.Comparator

private class CreatedAtComparator : Comparator<PersonaEntry> {
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int =
        b.createdAt.compareTo(a.createdAt)
}
