package chat.noko.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppBad
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.not_genuine_body
import chat.noko.shared.resources.not_genuine_close
import chat.noko.shared.resources.not_genuine_title
import org.jetbrains.compose.resources.stringResource

/**
 * Full-screen gate for a build that was changed after signing: explains why the app can't be
 * used; [onClose] leaves it.
 */
@Composable
fun NotGenuineScreen(onClose: () -> Unit) {
    NokoFullScreenMessage(
        icon = Icons.Rounded.GppBad,
        title = stringResource(Res.string.not_genuine_title),
        body = stringResource(Res.string.not_genuine_body),
        actionLabel = stringResource(Res.string.not_genuine_close),
        onAction = onClose,
    )
}
