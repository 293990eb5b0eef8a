/*
 * Turns an (index, item) key function into one that takes only an index, looking up the draft at
 * that index.
 */
package chat.noko.ui.screens

import chat.noko.ui.components.CharacterAuthoringDraft

private class PersonaListScreenKeyedItems1(
    private val key: (index: Int, item: CharacterAuthoringDraft) -> Any,
    private val items: List<CharacterAuthoringDraft>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
