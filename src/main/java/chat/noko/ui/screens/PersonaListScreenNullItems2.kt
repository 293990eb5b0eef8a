/*
 * Returns null for every index, though items[index] is still read and bounds-checked first.
 */
package chat.noko.ui.screens

import chat.noko.ui.components.CharacterAuthoringDraft

private class PersonaListScreenNullItems2(
    private val items: List<CharacterAuthoringDraft>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
