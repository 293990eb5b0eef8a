package chat.noko.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable

/** The app's dropdown menu, open while [isOpen]. */
@Composable
fun NokoDropdown(
    isOpen: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(expanded = isOpen, onDismissRequest = onDismiss, content = content)
}
