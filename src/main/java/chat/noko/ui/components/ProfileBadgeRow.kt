/*
 * Turns an account's badge slugs into tappable chips. badgeVisual maps each slug to a BadgeVisual
 * carrying its name resource, icon and tone. ProfileBadgeRow lays the chips out in a wrapping
 * FlowRow, spaced 8 dp apart. badgeToneColor picks the theme colour for each chip's icon. A tap
 * hands the whole BadgeVisual to the caller, which can then show its detail.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import chat.noko.ui.util.BadgeTone
import chat.noko.ui.util.BadgeVisual
import chat.noko.ui.util.badgeVisual
import org.jetbrains.compose.resources.stringResource

/** The theme colour of a badge tone. */
@Composable
fun badgeToneColor(tone: BadgeTone): Color = when (tone) {
    // Colours are read from whichever MaterialTheme is in effect where this is called, so the tint
    // follows that colour scheme.
    BadgeTone.PRIMARY -> MaterialTheme.colorScheme.primary
    BadgeTone.SECONDARY -> MaterialTheme.colorScheme.secondary
    BadgeTone.TERTIARY -> MaterialTheme.colorScheme.tertiary
    BadgeTone.ERROR -> MaterialTheme.colorScheme.error
}

/** An account's badges (server slugs) as chips; tapping one hands its [BadgeVisual] on. */
@Composable
fun ProfileBadgeRow(
    badges: List<String>,
    onBadgeClick: (BadgeVisual) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Chips follow the list order, and a slug listed twice gives two chips. An empty list
        // gives an empty row.
        badges.map(::badgeVisual).forEach { badge ->
            AssistChip(
                onClick = { onBadgeClick(badge) },
                label = { Text(stringResource(badge.nameRes)) },
                leadingIcon = {
                    Icon(badge.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = badgeToneColor(badge.tone))
                },
            )
        }
    }
}
