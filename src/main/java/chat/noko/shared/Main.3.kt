package chat.noko.shared

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.ui.components.nokoTabs
import chat.noko.ui.screens.OnboardingHandoff
import java.util.Locale
import kotlinx.coroutines.flow.drop
import kotlin.time.Clock

/**
 * Captured once when this file's top-level state initialises, before applyDesktopLocale can change
 * the default.
 */
private val systemDefaultLocale: Locale = Locale.getDefault()

fun focusMainWindow() {
    // Does nothing while DesktopWindowHolder.window is null.
    val window = chat.noko.ui.platform.DesktopWindowHolder.window ?: return
    if (window is java.awt.Frame) {
        // Clears only the ICONIFIED bit, so a minimised window is restored while other state bits,
        // such as maximised, are kept.
        window.extendedState = window.extendedState and java.awt.Frame.ICONIFIED.inv()
    }
    window.isVisible = true
    window.toFront()
    window.requestFocus()
}

fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

// "system" restores the locale that was active at startup.
fun applyDesktopLocale(tag: String) {
    Locale.setDefault(if (tag == "system") systemDefaultLocale else Locale.forLanguageTag(tag))
}

@Composable
private fun NokoTabShell() {
    // Inside remember, so the handoff is consumed on first composition only; true opens tab 2,
    // otherwise tab 0.
    val selectedTab = remember { mutableIntStateOf(if (OnboardingHandoff.consumeExploreLanding()) 2 else 0) }
    val chatAction = remember { mutableStateOf<Any?>(null) }
    val exploreCardAction = remember { mutableStateOf<Any?>(null) }
    val homeRefreshKey = remember { mutableIntStateOf(0) }
    val zenMode = remember { mutableStateOf(false) }
    val settingsDeepLink = remember { mutableStateOf<Any?>(null) }

    // Leaving the Chat tab ends zen mode.
    LaunchedEffect(selectedTabOf(selectedTab)) { if (selectedTabOf(selectedTab) != 1) setZenMode(zenMode, false) }

    // The window width, measured in dp, decides the wide layout and the chat split.
    val screenWidthPx = androidx.compose.ui.platform.LocalWindowInfo.current.containerSize.width
    // containerSize is in pixels; at density 2, 1680px becomes 840dp.
    val windowWidthDp = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    val railNewChat = remember { mutableStateOf<Any?>(null) }

    // A chat can only be started once at least one entry exists.
    val allEntries by SettingsManager.allEntries.collectAsState(initial = emptyList())
    val canStartChat = allEntries.isNotEmpty()

    // Every escape-signal tick after the initial value toggles zen mode; zen only applies on the Chat tab.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        androidx.compose.runtime.snapshotFlow { EscapeSignal.ticks.value }
            .drop(1)
            .collect { if (selectedTabOf(selectedTab) == 1) setZenMode(zenMode, !isZenMode(zenMode)) }
    }
    val isWideLayout = windowWidthDp >= 840.dp
    // A 1000dp window is wide but gets no chat split; at 1100dp or more, on tab 1 and outside zen
    // mode, it does.
    val chatSplit = selectedTabOf(selectedTab) == 1 && windowWidthDp >= 1100.dp && !isZenMode(zenMode)
    val tabs = nokoTabs()
    // Remembered so the same lambda survives recomposition; it holds the state objects rather than
    // their values, so it stays current.
    val selectTab = remember {
        { tab: Int ->
            selectTabAndRefresh(homeRefreshKey, selectedTab, tab)
        }
    }

    Scaffold(
        bottomBar = {
            bottomBarContent(isWideLayout, chatSplit, selectTab, zenMode, selectedTab)
        },
        // No content window insets.
        contentWindowInsets = WindowInsets(0),
    ) { paddingValues ->
        mainContent(
            isWideLayout, windowWidthDp, zenMode, canStartChat, selectTab, railNewChat, chatSplit,
            selectedTab, tabs, screenWidthPx, homeRefreshKey, chatAction, settingsDeepLink,
            exploreCardAction, paddingValues,
        )
    }
}
