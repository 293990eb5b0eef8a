package chat.noko.ui.components

import chat.noko.model.PersonaEntry

// Maps a list index to the key of the item at that position.
internal class PersonaPickerSheetKeyLambda(
    private val key: (PersonaEntry) -> Any,
    private val items: List<PersonaEntry>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; an out-of-range index throws from the list lookup.
     */
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
