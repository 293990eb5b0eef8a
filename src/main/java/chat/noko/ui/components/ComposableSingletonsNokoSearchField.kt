/*
 * Keeps the leading search icon and the trailing clear icon of a search field as reusable
 * composable lambdas. Both are tinted with the theme's onSurfaceVariant color.
 */
package chat.noko.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_clear
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsNokoSearchField {
    /**
     * A null content description marks this icon as decorative, so accessibility services skip it.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Search, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Unlike the search icon, this one gets a label from the common_clear string, so it is
     * announced.
     */
    val clearIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Clear, contentDescription = stringResource(Res.string.common_clear), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
