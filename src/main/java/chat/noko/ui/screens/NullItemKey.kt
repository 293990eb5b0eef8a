package chat.noko.ui.screens

/**
 * Ignores its argument and always yields null.
 */
private val NULL_ITEM_KEY: (Any?) -> Any? = { null }
