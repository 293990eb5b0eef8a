/*
 * Shows a badge's detail in a modal bottom sheet. The caller's nullable selection doubles as the
 * open flag. A non-null badge opens the sheet, and AccountScreen's onDismiss sets the selection
 * back to null, after which the early return removes the sheet. The icon is tinted with
 * badgeToneColor, so its colour matches the icon on the chip that was tapped.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.ui.components.NokoModalBottomSheet
import chat.noko.ui.components.SheetContentColumn
import chat.noko.ui.components.badgeToneColor
import chat.noko.ui.util.BadgeVisual
import org.jetbrains.compose.resources.stringResource

/** A badge's icon, name and description in a bottom sheet; nothing is shown while [badge] is null. */
@Composable
fun BadgeDetailBottomSheet(badge: BadgeVisual?, onDismiss: () -> Unit) {
    if (badge == null) return
    NokoModalBottomSheet(onDismissRequest = onDismiss) {
        SheetContentColumn(title = stringResource(badge.nameRes)) {
            // The 48 dp icon has no content description, so accessibility services read only the
            // sheet title and the description below it.
            Icon(badge.icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = badgeToneColor(badge.tone))
            Text(
                stringResource(badge.descriptionRes),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
