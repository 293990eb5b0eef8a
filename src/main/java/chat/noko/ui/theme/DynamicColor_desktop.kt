package chat.noko.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

/** Desktop has no wallpaper-derived colours; null makes NokoTheme keep the brand scheme. */
@Composable
fun platformDynamicColorScheme(darkTheme: Boolean): ColorScheme? = null
