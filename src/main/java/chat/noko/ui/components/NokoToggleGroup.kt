package chat.noko.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroup
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ButtonGroupScope
import androidx.compose.material3.ButtonShapes
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonColors
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import chat.noko.ui.platform.rememberNokoHaptics

/**
 * Resolves the shape position of item [idx] within a group of [total]
 * connected-button items. A lone item yields [NokoButtonPosition.Single];
 * the first yields [NokoButtonPosition.Leading]; the last yields
 * [NokoButtonPosition.Trailing]; and everything in between yields
 * [NokoButtonPosition.Middle].
 */
internal fun nokoButtonPositionForIndex(idx: Int, total: Int): NokoButtonPosition = when {
    // Checked before idx, so a group of one (or an empty or negative total) is always Single, even
    // though idx == 0 would otherwise make it Leading. For total = 3: idx 0 is Leading, 1 is
    // Middle, 2 is Trailing.
    total <= 1 -> NokoButtonPosition.Single
    idx == 0 -> NokoButtonPosition.Leading
    // Only idx == total - 1 maps to Trailing; an idx outside 0 until total that is not 0 falls
    // through to Middle.
    idx == total - 1 -> NokoButtonPosition.Trailing
    else -> NokoButtonPosition.Middle
}

/**
 * Renders a horizontally connected group of Noko buttons via
 * [ButtonGroup], wrapped in [NokoPlatformWindow].
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun NokoToggleButtonGroup(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
    content: ButtonGroupScope.() -> Unit,
) = NokoPlatformWindow {
    // The overflowIndicator toggles the overflow menu, so items that do not fit stay reachable
    // through the menuContent of each item.
    ButtonGroup(
        overflowIndicator = ComposableSingletonsNokoToggleGroup.overflowIndicator,
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        content = content,
    )
}

/**
 * Maps a [NokoButtonPosition] to the connected [ButtonShapes] for a
 * leading, middle, trailing, or standalone item in a [NokoToggleButtonGroup].
 *
 * Single resolves to the regular `ToggleButtonDefaults.shapes()`.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun nokoConnectedButtonShapes(position: NokoButtonPosition): ButtonShapes {
    // Single uses the plain toggle shapes, so a lone item keeps fully rounded corners instead of
    // the flattened inner edges of a connected item.
    val toggleShapes = when (position) {
        NokoButtonPosition.Single -> ToggleButtonDefaults.shapes()
        NokoButtonPosition.Leading -> ButtonGroupDefaults.connectedLeadingButtonShapes()
        NokoButtonPosition.Middle -> ButtonGroupDefaults.connectedMiddleButtonShapes()
        NokoButtonPosition.Trailing -> ButtonGroupDefaults.connectedTrailingButtonShapes()
    }
    // Only shape and pressedShape are copied; any checked shape from the toggle set is dropped,
    // because FilledTonalButton has no checked state.
    return ButtonShapes(shape = toggleShapes.shape, pressedShape = toggleShapes.pressedShape)
}

/**
 * Connected action button for [NokoToggleButtonGroup]. Tapping fires
 * `haptics.tap()` before [onClick]. Renders as a [FilledTonalButton]
 * shaped through [nokoConnectedButtonShapes] and carries
 * `ButtonGroupScope.animateWidth`.
 *
 * In the overflow menu it renders as a [DropdownMenuItem]. Pass a
 * non-null [menuIcon] to surface a leading glyph in the menu line.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
fun ButtonGroupScope.NokoActionButton(
    onClick: () -> Unit,
    position: NokoButtonPosition,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors? = null,
    menuIcon: ImageVector? = null,
) {
    // customItem gives one item two renderings: the button in the row and the line in the overflow
    // menu. Both share enabled, so a disabled button is also a disabled menu line.
    customItem(
        buttonGroupContent = {
            val haptics = rememberNokoHaptics()
            val interactionSource = remember { MutableInteractionSource() }
            val onPress: () -> Unit = remember(haptics, onClick) {
                { haptics.tap(); onClick() }
            }
            val shapes = nokoConnectedButtonShapes(position)
            FilledTonalButton(
                onClick = onPress,
                shapes = shapes,
                modifier = with(this@NokoActionButton) { modifier.animateWidth(interactionSource) },
                enabled = enabled,
                colors = colors ?: ButtonDefaults.filledTonalButtonColors(),
                interactionSource = interactionSource,
            ) {
                // maxLines = 1 keeps the label on one line so the button height stays equal to its
                // neighbours; the menu line has no such limit.
                Text(text = label, maxLines = 1)
            }
        },
        menuContent = { menu ->
            val haptics = rememberNokoHaptics()
            val onItemClick: () -> Unit = remember(haptics, menu, onClick) {
                { haptics.tap(); menu.dismiss(); onClick() }
            }
            DropdownMenuItem(
                text = { Text(text = label) },
                onClick = onItemClick,
                leadingIcon = menuIcon?.let {
                    { Icon(it, contentDescription = null, Modifier.size(18.dp)) }
                },
                enabled = enabled,
            )
        },
    )
}

/**
 * Connected icon-only action button for [NokoToggleButtonGroup]. Renders
 * as an [IconButton] carrying the per-position connected shape directly.
 * Tapping fires `haptics.tap()` before [onClick].
 *
 * In the overflow menu it renders as a [DropdownMenuItem] labelled with
 * [label], with [menuIcon] as an optional leading glyph.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
fun ButtonGroupScope.NokoGroupIconButton(
    onClick: () -> Unit,
    position: NokoButtonPosition,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors? = null,
    menuIcon: ImageVector? = null,
    icon: @Composable () -> Unit,
) {
    // The shape selection below repeats nokoConnectedButtonShapes but keeps only shape, because
    // IconButton takes a single shape and has no pressed shape to animate to.
    customItem(
        buttonGroupContent = {
            val haptics = rememberNokoHaptics()
            val interactionSource = remember { MutableInteractionSource() }
            val shape = when (position) {
                // The resting shape is fixed, so this button does not morph when pressed the way
                // the text and toggle buttons do, although animateWidth still reacts to presses.
                NokoButtonPosition.Single -> ToggleButtonDefaults.shapes().shape
                NokoButtonPosition.Leading -> ButtonGroupDefaults.connectedLeadingButtonShapes().shape
                NokoButtonPosition.Middle -> ButtonGroupDefaults.connectedMiddleButtonShapes().shape
                NokoButtonPosition.Trailing -> ButtonGroupDefaults.connectedTrailingButtonShapes().shape
            }
            val onPress: () -> Unit = remember(haptics, onClick) {
                { haptics.tap(); onClick() }
            }
            IconButton(
                onClick = onPress,
                modifier = with(this@NokoGroupIconButton) { modifier.animateWidth(interactionSource) },
                enabled = enabled,
                colors = colors ?: IconButtonDefaults.iconButtonColors(),
                interactionSource = interactionSource,
                shape = shape,
                content = icon,
            )
        },
        menuContent = { menu ->
            val haptics = rememberNokoHaptics()
            val onItemClick: () -> Unit = remember(haptics, menu, onClick) {
                { haptics.tap(); menu.dismiss(); onClick() }
            }
            DropdownMenuItem(
                text = { Text(text = label) },
                onClick = onItemClick,
                leadingIcon = menuIcon?.let {
                    { Icon(it, contentDescription = null, Modifier.size(18.dp)) }
                },
                enabled = enabled,
            )
        },
    )
}

/**
 * Connected toggle used inside [NokoToggleButtonGroup]. The [position]
 * argument selects which entry of [ButtonGroupDefaults] shapes to apply,
 * so the same composable drops in as the left, middle, or right member of
 * the connected row.
 *
 * Toggle state changes fire `haptics.tick()` before [onCheckedChange].
 *
 * In the overflow menu it renders as a [DropdownMenuItem] that flips the
 * checked state and shows a trailing mark while checked. When a [menuIcon]
 * is provided, the item renders the glyph as a leading icon.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
fun ButtonGroupScope.NokoToggleButton(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    position: NokoButtonPosition,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ToggleButtonDefaults.ContentPadding,
    colors: ToggleButtonColors? = null,
    menuIcon: ImageVector? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // The interactionSource is shared by animateWidth and the ToggleButton so the press that
    // toggles also drives the width animation; separate sources would leave the width still.
    customItem(
        buttonGroupContent = {
            val haptics = rememberNokoHaptics()
            val interactionSource = remember { MutableInteractionSource() }
            val shapes = when (position) {
                // These are the full toggle shape sets, so checked items can take the checked
                // shape that NokoActionButton drops.
                NokoButtonPosition.Single -> ToggleButtonDefaults.shapes()
                NokoButtonPosition.Leading -> ButtonGroupDefaults.connectedLeadingButtonShapes()
                NokoButtonPosition.Middle -> ButtonGroupDefaults.connectedMiddleButtonShapes()
                NokoButtonPosition.Trailing -> ButtonGroupDefaults.connectedTrailingButtonShapes()
            }
            ToggleButton(
                checked = checked,
                onCheckedChange = remember(haptics, onCheckedChange) {
                    { value -> haptics.tick(); onCheckedChange(value) }
                },
                modifier = with(this@NokoToggleButton) { modifier.animateWidth(interactionSource) },
                enabled = enabled,
                shapes = shapes,
                colors = colors ?: ToggleButtonDefaults.toggleButtonColors(),
                contentPadding = contentPadding,
                interactionSource = interactionSource,
                content = content,
            )
        },
        menuContent = { menu ->
            val haptics = rememberNokoHaptics()
            val onItemClick: () -> Unit = remember(haptics, onCheckedChange, checked, menu) {
                { haptics.tick(); onCheckedChange(!checked); menu.dismiss() }
            }
            DropdownMenuItem(
                text = { Text(text = label) },
                onClick = onItemClick,
                leadingIcon = menuIcon?.let {
                    { Icon(it, contentDescription = null, Modifier.size(18.dp)) }
                },
                trailingIcon = if (checked) {
                    { Icon(Icons.Default.Check, contentDescription = null, Modifier.size(18.dp)) }
                } else null,
                enabled = enabled,
            )
        },
    )
}
