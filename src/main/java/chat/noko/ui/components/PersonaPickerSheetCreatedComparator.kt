/*
 * Two comparators order personas newest first by createdAt, each deferring to a previous
 * comparator and only breaking its ties.
 */
package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import kotlin.comparisons.compareValues

/**
 * Descending on creation time, newest first. The [previous] comparator is
 * consulted first.
 */
internal class PersonaPickerSheetCreatedComparator(
    private val previous: Comparator<PersonaEntry>,
) : Comparator<PersonaEntry> {
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int {
        val previousResolved = previous.compare(a, b)
        return if (previousResolved != 0) {
            previousResolved
        } else {
            // Arguments are swapped so a larger createdAt sorts earlier; for example a at 200 and
            // b at 100 gives compareValues(100, 200), which is negative.
            compareValues(b.createdAt, a.createdAt)
        }
    }
}

/**
 * Same ordering as the class above, written with an early return.
 */
internal class PersonaPickerSheetCreatedComparator2(
    private val previous: Comparator<PersonaEntry>,
) : Comparator<PersonaEntry> {
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int {
        val previousResolved = previous.compare(a, b)
        if (previousResolved != 0) return previousResolved
        return compareValues(b.createdAt, a.createdAt)
    }
}
