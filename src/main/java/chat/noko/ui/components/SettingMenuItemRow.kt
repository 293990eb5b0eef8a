/*
 * Draws a full-width settings row with an optional leading icon, a title and description column,
 * and a trailing icon. Every tap plays a haptic tap and then calls the caller's onClick. A
 * non-null selected makes the row selectable, and a true value tints the icons and title with the
 * primary color. A null selected gives a plain clickable row with default colors.
 */
package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.ui.platform.rememberNokoHaptics

// Used to create a settings menu item.

@Composable
fun SettingMenuItemRow(
    title: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    selected: Boolean? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    descriptionMaxLines: Int = Int.MAX_VALUE,
    trailingIcon: ImageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
    titleLines: Int = 1,
) {
    val haptics = rememberNokoHaptics()
    // The wrapper is rebuilt only when haptics or onClick changes, so a stable onClick keeps the
    // same lambda across recompositions.
    val clickWithHaptics: () -> Unit =
        remember(haptics, onClick) {
            {
                // The haptic tap runs before onClick, so the feedback comes before any work the
                // caller's handler does.
                haptics.tap()
                onClick()
            }
        }
    // contentPadding is applied after the click modifier, so the padded area is part of the touch
    // target.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .then(
                    if (selected != null) {
                        // Selectable semantics report the selected state to accessibility services
                        // even when selected is false.
                        Modifier.selectable(selected, onClick = clickWithHaptics)
                    } else {
                        // When selected is null, no selection state is reported and the title
                        // keeps its default color.
                        Modifier.clickable(onClick = clickWithHaptics)
                    },
                ).padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a leading icon, the 16.dp spacer is skipped too, so the text starts at the
        // padded edge.
        if (leadingIcon != null) {
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (selected == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(16.dp))
        }

        // The weight gives the text column all the width the icons leave, which keeps the trailing
        // icon at the end while long text is ellipsized.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // Color.Unspecified lets the title use the surrounding content color when the row is
            // not selected.
            Text(
                text = title,
                color = if (selected == true) MaterialTheme.colorScheme.primary else Color.Unspecified,
                overflow = TextOverflow.Ellipsis,
                maxLines = titleLines,
            )
            // With the default Int.MAX_VALUE limit, the description wraps over as many lines as it
            // needs.
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = descriptionMaxLines,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The default auto-mirrored arrow flips to point left in right-to-left layouts.
        Icon(
            imageVector = trailingIcon,
            contentDescription = null,
            tint = if (selected == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
