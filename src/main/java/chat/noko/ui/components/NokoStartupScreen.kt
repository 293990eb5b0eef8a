package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Shown while the app starts up: the background with a loading indicator. */
@Composable
fun NokoStartupScreen() {
    NokoLoadingBox(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
}
