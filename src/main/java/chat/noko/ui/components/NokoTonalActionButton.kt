/*
 * Wraps a Material 3 filled tonal button so callers get one card shape, the medium container
 * height and a haptic tap before their click handler runs. The click wrapper is remembered on the
 * haptics object and onClick, so it is rebuilt only when one of them changes. Content is an
 * optional icon and spacer followed by the label.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonShapes
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoCardShape

/**
 * A [FilledTonalButton] for entry actions.
 *
 * Gives those buttons one shape, one height and one haptic instead of each
 * screen hand-rolling its own button. An optional [icon] is shown before the label.
 */
@Composable
fun NokoTonalActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    labelColor: Color = Color.Unspecified,
) {
    val haptics = rememberNokoHaptics()
    // The tap runs first, then onClick. Keying remember on onClick keeps a new handler from being
    // lost behind a stale remembered lambda.
    FilledTonalButton(
        onClick = remember(haptics, onClick) { { haptics.tap(); onClick() } },
        modifier = modifier.height(ButtonDefaults.MediumContainerHeight),
        enabled = enabled,
        shapes = ButtonShapes(
            shape = nokoCardShape,
            pressedShape = ButtonDefaults.mediumPressedShape,
        ),
    ) {
        if (icon != null) {
            // A null description leaves the label text to name the action, so the icon is
            // decorative.
            Icon(imageVector = icon, contentDescription = null)
            Spacer(Modifier.width(ButtonDefaults.MediumIconSpacing))
        }
        Text(text = label, color = labelColor)
    }
}
