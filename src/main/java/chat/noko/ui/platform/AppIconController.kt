package chat.noko.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/**
 * Switches the app icon and draws a preview of each choice.
 * `current` holds the active icon; `select` requests a change.
 */
interface AppIconController {
    val current: State<AppIconChoice>
    /**
     * Suspends while the change is applied; the new icon is read from current.
     */
    suspend fun select(icon: AppIconChoice)

    @Composable
    fun Preview(icon: AppIconChoice, modifier: Modifier)
}
