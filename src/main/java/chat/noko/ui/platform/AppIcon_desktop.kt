package chat.noko.ui.platform

import androidx.compose.runtime.Composable

/** Desktop has no app icon controller. */
@Composable
fun rememberAppIconController(): AppIconController? = null
