/*
 * Keeps one shared reference to the main window. @Volatile makes a write on one thread visible to
 * readers on other threads, and setWindow is the only writer.
 */
package chat.noko.ui.platform

import java.awt.Window

/** Holds the app's main AWT window, so platform effects (capture exclusion, dialogs) can reach it. */
object DesktopWindowHolder {
    @Volatile
    var window: Window? = null
        private set

    fun setWindow(w: Window?) {
        window = w
    }
}
