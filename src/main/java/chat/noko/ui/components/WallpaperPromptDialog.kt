/*
 * Shows a confirm dialog offering themed chat backgrounds, with the body text naming the given
 * character. Both buttons go through choose, which saves the wallpaper setting, then records that
 * the prompt was shown, then calls onDone.
 */
package chat.noko.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import chat.noko.core.SettingsManager
import chat.noko.core.withArg
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.wallpaper_prompt_body
import chat.noko.shared.resources.wallpaper_prompt_enable
import chat.noko.shared.resources.wallpaper_prompt_not_now
import chat.noko.shared.resources.wallpaper_prompt_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog asking whether to show themed chat backgrounds.
 *
 * Whatever the answer, [SettingsManager.setWallpaperPromptShown] records that the question has
 * been asked before [onDone] is called.
 */
@Composable
fun WallpaperPromptDialog(
    characterName: String,
    onDone: () -> Unit,
) {
    // This scope is tied to the dialog's place in composition, so work launched from choose is
    // cancelled if the dialog leaves composition first.
    val scope = rememberCoroutineScope()

    // Answering "not now" stores false rather than leaving the wallpaper setting untouched.
    fun choose(enable: Boolean) {
        // The three steps run in order in one coroutine, so onDone runs only after both settings
        // calls.
        scope.launch {
            SettingsManager.setShowChatWallpapers(enable)
            SettingsManager.setWallpaperPromptShown()
            onDone()
        }
    }

    // The body string gets characterName through withArg before display.
    NokoConfirmDialog(
        title = {
            Text(stringResource(Res.string.wallpaper_prompt_title))
        },
        text = {
            Text(withArg(stringResource(Res.string.wallpaper_prompt_body), characterName))
        },
        confirmLabel = stringResource(Res.string.wallpaper_prompt_enable),
        onConfirm = { choose(true) },
        onDismiss = { choose(false) },
        dismissLabel = stringResource(Res.string.wallpaper_prompt_not_now),
    )
}
