package chat.noko.shared

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.util.Locale

// Locale of the system, captured once when the file is loaded
private val systemDefaultLocale: Locale = Locale.getDefault()

/**
 * CenterAlignedTopAppBar is experimental Material3 API and needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun main() = application {
    // Closing the window ends the whole application; without this handler the close button would
    // leave it open.
    Window(onCloseRequest = ::exitApplication, title = "Noko - Let's chat!") {
        CenterAlignedTopAppBar(
            title = { Text("Page title") },
            modifier = Modifier.shadow(2.dp)
        )
    }
}
