package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import kotlin.comparisons.compareValues

/**
 * Same ordering as PersonaPickerSheetCreatedComparator: previous first, then createdAt descending,
 * newest first.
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
