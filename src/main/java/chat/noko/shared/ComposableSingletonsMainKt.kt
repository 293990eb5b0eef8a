package chat.noko.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberWindowState
import chat.noko.core.SettingsManager
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PinLockState
import chat.noko.core.platform.desktopIsMac
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.app_name
import chat.noko.shared.resources.noko_icon
import chat.noko.shared.resources.noko_tray
import chat.noko.shared.resources.tray_lock
import chat.noko.shared.resources.tray_quit
import chat.noko.shared.resources.tray_show
import chat.noko.ui.platform.DesktopWindowHolder
import chat.noko.ui.platform.ApplyPrivacyEffects
import java.awt.Dimension
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Holds the top-level composable lambda for the desktop application scope.
 */
object ComposableSingletonsMainKt {
    /**
     * Application entry content: installs NokoConfig before anything reads it, then builds the
     * main window and, where supported, a tray. NokoConfig.install runs on every recomposition of
     * this scope, not once.
     */
    internal val appContent: @Composable ApplicationScope.() -> Unit = {
        NokoConfig.install(
            !DebugDefaults.IS_RELEASE,
            DebugDefaults.DBG_APIKEY,
            DebugDefaults.DBG_REQUIREAPIKEY,
            DebugDefaults.FLAG_MODELS_UNLOCK,
            DebugDefaults.FLAG_AUTOSKIP_ONBOARDING,
            versionName = DebugDefaults.VERSION_NAME,
            gitSha = DebugDefaults.GIT_SHA,
            dbgProviderUrl = DebugDefaults.DBG_PROVIDER_URL,
            dbgApiServer = DebugDefaults.DBG_APISERVER,
            dbgDevLoginEmail = DebugDefaults.DBG_DEVLOGIN_EMAIL,
            releaseApiServer = DebugDefaults.NOKO_API_SERVER,
            environment = DebugDefaults.NOKO_ENV,
        )
        // Re-apply the desktop locale whenever the app language changes.
        val appLanguage by SettingsManager.appLanguage.collectAsState(SettingsManager.currentAppLanguage())
        remember(appLanguage) { applyDesktopLocale(appLanguage) }
        // Centered 1100x800 window; closing it quits the app.
        val state = rememberWindowState(
            size = DpSize(1100.dp, 800.dp),
            position = WindowPosition(Alignment.Center),
        )
        Window(
            onCloseRequest = ::exitApplication,
            title = "NokoChat",
            state = state,
            icon = painterResource(Res.drawable.noko_icon),
            onKeyEvent = { false },
        ) {
            // Escape is the window's back. Registered first, this handler is the last asked: only an
            // Escape that no sheet, dialog or pane takes ticks the EscapeSignal (zen mode on the Chat tab).
            BackHandler { EscapeSignal.ticks.value++ }
            // Share the AWT window with the rest of the app.
            DesktopWindowHolder.setWindow(window)
            // Keep the window from shrinking below a usable size.
            window.minimumSize = Dimension(360, 600)
            // Runs inside the window content after the AWT window has been handed to
            // DesktopWindowHolder, so any privacy effect that looks the window up finds it set.
            ApplyPrivacyEffects()
            // The collected language is passed down so the window content recomposes with it;
            // applyDesktopLocale has already run for the same value through remember.
            NokoDesktopApp(appLanguage)
        }
        if (isTraySupported) {
            // Recreate the tray when the app language changes.
            key(appLanguage) {
                // macOS gets a dedicated tray glyph; other platforms use the app icon.
                val trayIcon = painterResource(if (desktopIsMac) Res.drawable.noko_tray else Res.drawable.noko_icon)
                // Read inside key(appLanguage) so the tooltip is resolved again after a language
                // change, along with the menu labels.
                val appName = stringResource(Res.string.app_name)
                // Tray and window share one handler, focusMainWindow, so clicking the tray icon
                // and choosing Show behave alike. Quit calls exitApplication, the same as closing
                // the window.
                Tray(
                    icon = trayIcon,
                    tooltip = appName,
                    onAction = ::focusMainWindow,
                    menu = {
                        Item(text = stringResource(Res.string.tray_show), onClick = ::focusMainWindow)
                        // Lock is only offered once a PIN is configured.
                        if (PinLockState.configured) {
                            // Bumping the LockSignal ticks asks the app to lock.
                            Item(text = stringResource(Res.string.tray_lock)) { LockSignal.ticks.value++ }
                        }
                        Item(text = stringResource(Res.string.tray_quit), onClick = ::exitApplication)
                    },
                )
            }
        }
    }
}
