/*
 * Shared composable lambdas for a screen scaffold: two empty row-scoped slots for top bars that
 * have no actions, plus a back icon whose label comes from a string resource.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_back
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsNokoScreenScaffold {
    val adaptiveTopBarNoActions: @Composable RowScope.() -> Unit = {
    }

    /**
     * The label from the common_back string lets screen readers announce this icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = nokoBackIcon, contentDescription = stringResource(Res.string.common_back))
    }

    val scaffoldNoActions: @Composable RowScope.() -> Unit = {
    }
}
