/*
 * Calls onBarFab with null when the disposable effect it belongs to is disposed.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class PersonaListScreenOnDispose(
    private val onBarFab: (Any?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() { onBarFab(null) }
}
