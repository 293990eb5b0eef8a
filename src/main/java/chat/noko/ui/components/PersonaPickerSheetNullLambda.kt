/*
 * A shared function that ignores its argument and always returns null.
 */
package chat.noko.ui.components

internal object PersonaPickerSheetNullLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
