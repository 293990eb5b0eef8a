/*
 * Runs the exit path for a screen whose adoption may still be running. A flag blocks repeated
 * presses, any running job is cancelled and awaited, and the staged media is discarded before
 * navigation happens.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import chat.noko.ui.components.CharacterMediaDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Leaves the detail screen: a running adoption is cancelled and its staged media discarded first.
 * When the discard fails the screen stays, showing [errLoad], so the user can try again.
 */
internal fun requestBack(
    scope: CoroutineScope,
    exiting: MutableState<Boolean>,
    adoptionCleanup: CharacterMediaDraft,
    onBack: () -> Unit,
    errLoad: String,
    adoptionJob: MutableState<Job?>,
    addError: MutableState<String?>,
) {
    // While an exit is in progress, further back presses do nothing.
    if (exiting.value) return
    exiting.value = true
    scope.launch {
        adoptionJob.value?.let { job ->
            job.cancel()
            // Joining waits for the cancelled job to finish, so the discard runs after it.
            job.join()
        }
        if (discardPendingMedia(adoptionCleanup)) {
            onBack()
        } else {
            addError.value = errLoad
            // The flag is cleared again, so back can be retried after the error appears.
            exiting.value = false
        }
    }
}
