package chat.noko.shared

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import chat.noko.ui.components.NokoTabBar

@Composable
private fun desktopAppSurface(
    pinWrong: String,
    initError: MutableState<Boolean>,
    inited: MutableState<Boolean>,
    pinUnlocked: MutableState<Boolean>,
    pinError: MutableState<String?>,
    pinErrorNonce: MutableIntState,
    pinThrottle: MutableState<Long>,
    onboardingComplete: MutableState<Boolean>,
) {
    // Fills the whole window with the theme background behind the app content.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        nokoDesktopAppContent(
            pinWrong = pinWrong,
            initError = initError,
            inited = inited,
            pinUnlocked = pinUnlocked,
            pinError = pinError,
            pinErrorNonce = pinErrorNonce,
            pinThrottle = pinThrottle,
            onboardingComplete = onboardingComplete,
        )
    }
}

@Composable
private fun desktopAppRecompose(appLanguage: String) {
    NokoDesktopApp(appLanguage)
}
// Selecting the home tab also bumps its refresh key.
private fun onTabSelected(
    homeRefreshKey: MutableIntState,
    selectedTab: MutableIntState,
    tab: Int,
) {
    // The key rises even when home is already selected, so tapping home again still forces a
    // refresh.
    if (tab == 0) homeRefreshKey.intValue = homeRefreshKey.intValue + 1
    selectedTab.intValue = tab
}
// The home tab stays highlighted while the chat split view is shown.
private fun isTabSelected(
    chatSplit: Boolean,
    selectedTab: MutableIntState,
    it: Int,
): Boolean = (selectedTab.value == it || (it == 0 && chatSplit))
@Composable
private fun NokoTabShellBody(
    isWideLayout: Boolean,
    chatSplit: Boolean,
    selectTab: (Int) -> Unit,
    zenMode: MutableState<Boolean>,
    selectedTab: MutableIntState,
) {
    // The tab bar is hidden in zen mode and in wide layouts, and nothing else is drawn in its
    // place.
    if (!(zenMode.value) && !isWideLayout) {
        // The isSelected lambda is rebuilt only when chatSplit changes. It reads selectedTab when
        // called, so tab switches still show without a new lambda.
        NokoTabBar(
            isSelected = remember(chatSplit) {
                { it: Int ->
                    (isTabSelected(chatSplit, selectedTab, it))
                }
            },
            onTabSelected = selectTab,
        )
    }
}
