/*
 * Connects the settings tab to state owned by the tab shell. It reads the deep link, the character
 * import request and the pending-import flag, then passes them to SettingsNavHost with callbacks.
 * Those callbacks write back into the same shared state objects, and each one is wrapped in
 * remember so it keeps its identity across recompositions.
 */
package chat.noko.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.screens.SettingsDeepLink

// Builds the settings tab content: reads the deep link, import request and pending-import state,
// remembers the callbacks, and passes them to the settings navigation host.
@Composable
private fun SettingsTabContent(
    chatEverOpenedState: MutableState<Boolean>,
    exploreEverOpenedState: MutableState<Boolean>,
    settingsEverOpenedState: MutableState<Boolean>,
    selectedTabState: MutableIntState,
    settingsDeepLinkState: MutableState<SettingsDeepLink?>,
    currentCharacterImportRequestState: State<CharacterImportRequest?>,
    hasPendingExternalImportState: State<Boolean>,
    settingsBarFabState: MutableState<NokoBarFab?>,
    settingsRouteHidesBarState: MutableState<Boolean>,
) {
    chat.noko.ui.components.PaneFocusRelease()
    // Reading through delegates subscribes this composable to each state, so a new deep link,
    // import request or pending flag recomposes it and reaches SettingsNavHost.
    val settingsDeepLink by settingsDeepLinkState
    val currentImportRequest by currentCharacterImportRequestState
    val currentHasPendingImport by hasPendingExternalImportState
    // Setting the link back to null means the host gets null on later recompositions, so a link it
    // has already handled is not handed to it again.
    val onSettingsDeepLinkConsumed =
        androidx.compose.runtime.remember {
            { settingsDeepLinkState.value = null }
        }
    val onSettingsCharacterImportConsumed =
        androidx.compose.runtime.remember {
            // The function reference is remembered so the host gets the same callback instance on
            // every recomposition.
            CharacterImportHandoff::consume
        }
    // Opens the settings tab (index 2).
    val onSettingsOpenTopLevel =
        androidx.compose.runtime.remember(
            chatEverOpenedState,
            exploreEverOpenedState,
            settingsEverOpenedState,
            selectedTabState,
        ) {
            {
                // The keys are the state holders, not their values, so this lambda is rebuilt only
                // when a different holder is passed in.
                selectTab(
                    chatEverOpenedState,
                    exploreEverOpenedState,
                    settingsEverOpenedState,
                    selectedTabState,
                    2,
                )
            }
        }
    // The FAB and nav-hiding flag go into state passed in from outside, so they stay available to
    // other holders of those state objects.
    val onSettingsBarFabRouteChange =
        androidx.compose.runtime.remember {
            { fab: NokoBarFab? -> settingsBarFabState.value = fab }
        }
    val onSettingsHidesNavRouteChange =
        androidx.compose.runtime.remember {
            { hidesNav: Boolean -> settingsRouteHidesBarState.value = hidesNav }
        }
    chat.noko.ui.screens.SettingsNavHost(
        deepLinkRequest = settingsDeepLink,
        importRequest = currentImportRequest,
        hasPendingExternalImport = currentHasPendingImport,
        onDeepLinkConsumed = onSettingsDeepLinkConsumed,
        onCharacterImportConsumed = onSettingsCharacterImportConsumed,
        onOpenTopLevel = onSettingsOpenTopLevel,
        onRouteFabChange = onSettingsBarFabRouteChange,
        onRouteHidesNavChange = onSettingsHidesNavRouteChange,
    )
}
