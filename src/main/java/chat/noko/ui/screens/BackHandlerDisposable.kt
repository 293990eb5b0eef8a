/*
 * Ends a Compose disposable effect by passing null to the back-handler registration callback.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class BackHandlerDisposable(
    private val registerBackHandler: (((() -> Unit)?) -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        registerBackHandler?.invoke(null)
    }
}
