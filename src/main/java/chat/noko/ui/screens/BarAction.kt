package chat.noko.ui.screens

/**
 * A single labelled action plus what it does.
 */
internal data class BarAction(val label: String, val destructive: Boolean, val onClick: () -> Unit)
