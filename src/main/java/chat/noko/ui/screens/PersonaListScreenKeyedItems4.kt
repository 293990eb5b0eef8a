/*
 * Adapts an (index, entry) key function to take only an index, reading the entry from items.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaEntry

private class PersonaListScreenKeyedItems4(
    private val key: (index: Int, item: PersonaEntry) -> Any,
    private val items: List<PersonaEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
