package chat.noko.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.character_blocks_discard_title
import chat.noko.shared.resources.common_discard
import chat.noko.shared.resources.common_keep_editing
import chat.noko.shared.resources.error_generic
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun rememberDiscardChangesGuardState(): DiscardChangesGuardState = remember { DiscardChangesGuardState() }

/**
 * The "discard changes?" confirmation of a [DiscardChangesGuardState]: Discard runs [onDiscard]
 * (see [discardChangesGuardExit]) and exits through [onExit] only when it succeeds; Keep editing
 * closes the dialog. A failed discard keeps the dialog open with the generic error.
 */
@Composable
internal fun DiscardChangesGuardDialog(
    state: DiscardChangesGuardState,
    busy: Boolean,
    onDiscard: suspend () -> Boolean,
    onExit: () -> Unit,
) {
    if (!state.showConfirmation) return
    val scope = rememberCoroutineScope()
    NokoConfirmDialog(
        title = { Text(stringResource(Res.string.character_blocks_discard_title)) },
        text = { if (state.cleanupFailed) Text(stringResource(Res.string.error_generic)) },
        confirmLabel = stringResource(Res.string.common_discard),
        onConfirm = {
            if (state.beginDiscard(busy)) {
                scope.launch { discardChangesGuardExit(state, onExit, onDiscard) }
            }
        },
        onDismiss = state::keepEditing,
        destructive = true,
        confirmEnabled = !busy,
        dismissLabel = stringResource(Res.string.common_keep_editing),
        busy = state.discarding,
    )
}
