package chat.noko.ui.components

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.error_generic
import org.jetbrains.compose.resources.stringResource

/** Shared UI strings read in composition. */
object NokoStrings {
    val errorGeneric: String
        @Composable get() = stringResource(Res.string.error_generic)
}
