/*
 * Undoes a swipe-back registration: disposing the Compose effect removes its entry from the
 * dispatcher's entries.
 */
package chat.noko.ui.components

import androidx.compose.runtime.DisposableEffectResult

private class SwipeBackDisposable(
    private val dispatcher: SwipeBackDispatcher,
    private val entry: SwipeBackDispatcher.Entry,
) : DisposableEffectResult {
    override fun dispose() {
        dispatcher.entries.remove(entry)
    }
}
