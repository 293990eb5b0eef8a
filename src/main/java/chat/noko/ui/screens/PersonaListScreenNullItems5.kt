/*
 * Yields null for any index; an out-of-range index still throws.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaEntry

private class PersonaListScreenNullItems5(
    private val items: List<PersonaEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
