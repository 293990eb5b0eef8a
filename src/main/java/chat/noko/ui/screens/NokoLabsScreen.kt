package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_labs_title
import chat.noko.ui.components.NokoScreenScaffold
import org.jetbrains.compose.resources.stringResource

@Composable
fun NokoLabsScreen(onBack: () -> Unit) {
    // The content lambda is empty, so the screen shows only the scaffold title and back action.
    NokoScreenScaffold(stringResource(Res.string.noko_labs_title), onBack) { }
}
