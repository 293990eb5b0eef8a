package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.DialogProperties
import chat.noko.ui.platform.FilePicker
import chat.noko.ui.platform.rememberFilePicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Orchestrates the "pick an image → crop it → do something" flow.
 *
 * Use [Overlay] wherever the screen's other dialogs live — it renders
 * nothing until [launchPick] is called and the user picks an image.
 */
class AvatarCropFlow(
    private val scope: CoroutineScope,
    private val picker: FilePicker,
    private val onCropped: suspend (ByteArray) -> Unit,
) {
    /**
     * Compose state, so setting it recomposes Overlay; null means no dialog.
     */
    private var pendingBytes: ByteArray? by mutableStateOf(null)

    fun launchPick() {
        // A cancelled pick returns null and leaves the current state untouched instead of clearing
        // it.
        scope.launch { pendingBytes = picker.pickImage() ?: return@launch }
    }

    /**
     * Renders the crop UI (no-op until an image has been picked).
     * Returns whether the crop dialog is shown.
     */
    @Composable
    fun Overlay(): Boolean {
        val bytes = pendingBytes ?: return false
        NokoDialog(
            onDismissRequest = { pendingBytes = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            ImageCropOverlay(
                imageBytes = bytes,
                onCancel = { pendingBytes = null },
                onConfirm = { cropped ->
                    scope.launch {
                        // The dialog stays open while onCropped suspends; finally closes it even
                        // when the callback throws or the scope is cancelled.
                        try {
                            onCropped(cropped)
                        } finally {
                            pendingBytes = null
                        }
                    }
                },
            )
        }
        return true
    }
}

@Composable
fun rememberAvatarCropFlow(onCropped: suspend (ByteArray) -> Unit): AvatarCropFlow {
    val scope = rememberCoroutineScope()
    val picker = rememberFilePicker()
    // Keep the latest lambda: the flow instance is long-lived but callers
    // pass fresh closures on recomposition.
    val currentOnCropped by rememberUpdatedState(onCropped)
    // Keyed on scope and picker: if either changes, a new flow is built and any picked image is
    // dropped.
    return remember(scope, picker) {
        AvatarCropFlow(scope, picker) { currentOnCropped(it) }
    }
}
