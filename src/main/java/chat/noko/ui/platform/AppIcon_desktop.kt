package chat.noko.ui.platform

import androidx.compose.runtime.Composable

/** Desktop has no app icon controller. */
@Composable
actual fun rememberAppIconController(): AppIconController? = null
