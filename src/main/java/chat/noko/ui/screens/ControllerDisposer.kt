/*
 * Lets a ChatSessionController serve as a DisposableEffectResult, so Compose ends the controller
 * when the effect leaves composition.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import chat.noko.core.ChatSessionController

/** Calls [ChatSessionController.dispose] from the [DisposableEffect] scope. */
class ControllerDisposer(
    private val controller: ChatSessionController
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() = controller.dispose()
}
