package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_chat_preferences
import chat.noko.ui.components.NokoScreenScaffold
import org.jetbrains.compose.resources.stringResource

@Composable
fun ChatPreferencesScreen(onBack: () -> Unit) {
    // The content block is empty, so only what the scaffold itself draws appears.
    NokoScreenScaffold(title = stringResource(Res.string.settings_chat_preferences), onBack = onBack) {}
}
