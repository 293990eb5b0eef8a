/*
 * Opens a link with the platform's default handler. A string that does not parse as a URI is
 * dropped without notice. Desktop.browse is tried first. If the Desktop API is missing, lacks
 * browse support or throws, the URL goes to the OS opener command for the detected platform.
 */
package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import chat.noko.core.platform.desktopIsMac
import chat.noko.core.platform.desktopIsWindows
import java.awt.Desktop
import java.net.URI

/**
 * Opens a URL in the system browser: java.awt.Desktop when it can browse, else the OS opener
 * (xdg-open on Linux).
 */
class UrlOpener {
    fun open(url: String) {
        val uri = runCatching { URI(url) }.getOrNull() ?: return
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
            if (runCatching { desktop.browse(uri) }.isSuccess) return
        }
        val command = when {
            desktopIsMac -> listOf("open", url)
            desktopIsWindows -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            else -> listOf("xdg-open", url)
        }
        // inheritIO sends the opener's output to this app's own streams. The process is not waited
        // on, and a failure to start it is swallowed.
        runCatching { ProcessBuilder(command).inheritIO().start() }
    }
}

@Composable
fun rememberUrlOpener(): UrlOpener = remember { UrlOpener() }
