/*
 * Adapts a per-entry content-type function into an index-based lookup over the given list.
 */
package chat.noko.ui.components

import chat.noko.model.PersonaEntry

internal class PersonaPickerSheetContentTypeLambda(
    private val contentType: (PersonaEntry) -> Any?,
    private val items: List<PersonaEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
