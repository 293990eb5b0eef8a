package chat.noko.ui.util

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

/** How an account badge renders: its icon, name and description strings, and colour tone. */
data class BadgeVisual(
    val slug: String,
    val icon: ImageVector,
    val nameRes: StringResource,
    val descriptionRes: StringResource,
    val tone: BadgeTone,
)
