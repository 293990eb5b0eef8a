package chat.noko.ui.components

import androidx.compose.runtime.Composable

/** Hosts [content] in the platform's window layer; on desktop the content draws in place. */
@Composable
fun NokoPlatformWindow(content: @Composable () -> Unit) {
    content()
}
