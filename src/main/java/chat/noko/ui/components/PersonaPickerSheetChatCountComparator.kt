package chat.noko.ui.components

import chat.noko.model.PersonaEntry
import kotlin.comparisons.compareValues

/**
 * Descending by how many chats each persona owns, counting zero for personas
 * without an entry. Ties are resolved by the [previous] comparator first.
 */
internal class PersonaPickerSheetChatCountComparator(
    private val previous: Comparator<PersonaEntry>,
    private val chatsWith: HashMap<String, Int>,
) : Comparator<PersonaEntry> {
    /**
     * Only a zero from previous falls through to the count, so a missing map entry counts as 0;
     * for example 5 chats sorts above 2, and an absent persona ties with 0.
     */
    override fun compare(a: PersonaEntry, b: PersonaEntry): Int {
        val previousResolved = previous.compare(a, b)
        return if (previousResolved != 0) {
            previousResolved
        } else {
            // Descending count: persona B with more chats floats above persona A with
            // fewer. Swapping a/b here flips the sort direction without an extra branch.
            compareValues(chatsWith[b.id] ?: 0, chatsWith[a.id] ?: 0)
        }
    }
}
