/*
 * Icon and button lambdas for a toggle button group: an overflow indicator that opens or closes
 * the group's menu, its more icon, and a check icon. overflowIndicator reads overflowIcon inside
 * its body, so it uses that lambda as the button content when it composes.
 */
package chat.noko.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.ButtonGroupMenuState
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_more
import chat.noko.ui.platform.rememberNokoHaptics
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsNokoToggleGroup {
    val overflowIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.MoreHoriz, contentDescription = stringResource(Res.string.common_more))
    }

    /**
     * The click handler is remembered with haptics and menu as keys, so it is rebuilt only when
     * either instance changes.
     */
    val overflowIndicator: @Composable (ButtonGroupMenuState) -> Unit = { menu ->
        val haptics = rememberNokoHaptics()
        // Toggles the overflow menu with a haptic tap
        val onClick: () -> Unit = remember(haptics, menu) {
            {
                haptics.tap()
                // A tap while the menu is showing dismisses it. Any other tap opens it.
                if (menu.isShowing) menu.dismiss() else menu.show()
            }
        }
        FilledTonalIconButton(onClick = onClick, content = overflowIcon)
    }

    /**
     * No content description, so accessibility services treat the check mark as decorative.
     */
    val checkIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Check, contentDescription = null)
    }
}
