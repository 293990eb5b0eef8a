package chat.noko.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One fab in the bar: its icon, description and click handlers. */
class NokoBarFab(val icon: ImageVector, val contentDescription: String, val onClick: () -> Unit, val onLongClick: (() -> Unit)? = null)
