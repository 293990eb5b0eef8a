package chat.noko.ui.components

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_delete
import chat.noko.ui.util.rememberCountdown
import org.jetbrains.compose.resources.stringResource

/** Seconds the Delete button stays locked when everything is about to go. */
private const val DELETE_ALL_COUNTDOWN_S = 5

/**
 * A destructive delete confirmation. Deleting everything ([isAll]) locks Delete for a short
 * countdown, shown on the button, so it can't be confirmed by reflex; [onConfirm] runs the
 * delete once confirmed.
 */
@Composable
fun CountdownDeleteDialog(
    isAll: Boolean,
    title: @Composable () -> Unit,
    body: @Composable () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val remaining = rememberCountdown(if (isAll) DELETE_ALL_COUNTDOWN_S else 0)
    val deleteLabel = stringResource(Res.string.common_delete)
    NokoConfirmDialog(
        title = title,
        text = body,
        confirmLabel = if (remaining > 0) "$deleteLabel ($remaining)" else deleteLabel,
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        destructive = true,
        confirmEnabled = remaining == 0,
    )
}
