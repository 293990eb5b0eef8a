/*
 * Hosts the settings section as a back stack of SettingsRoute entries, held in a snapshot list
 * that starts at the Settings root. The top entry is shown inside AppScaffold with an animation
 * whose direction depends on route depth. Routes are pushed through navigateFromRoot, which is
 * handed to navState, and popped by the system back handler, which first defers to handlers that
 * screens may store in the remembered holders. Each change of the top route reruns an effect that
 * reports navState's restored scroll state through onScrollChanged, while a separate effect
 * reports every live scroll change. In debug builds the Ce route also routes bridge responses to
 * onCeCallback.
 */
package chat.noko.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import chat.noko.model.PersonaType
import chat.noko.ui.CharacterImportRequest
import chat.noko.ui.screens.explore.ExploreDetailScreen

/**
 * Every callback defaults to a no-op, so callers pass only what they need. Of the external import
 * parameters, only externalImportRequest and externalImportRequestId are read here, and only by
 * the route-change scroll effect.
 */
@Composable
fun SettingsNavHost(
    onSignOut: () -> Unit,
    onAnalyticsConsentChanged: (Boolean) -> Unit,
    onResetOnboarding: () -> Unit,
    onOpenAccountSwitcher: () -> Unit,
    onBottomBarHidden: (Boolean) -> Unit = {},
    onScrollChanged: (ScrollState) -> Unit = {},
    onCeCallback: (String) -> Unit = {},
    onAddFabAction: (() -> Unit) -> Unit = {},
    onOpenExplore: () -> Unit = {},
    externalImportRequest: CharacterImportRequest? = null,
    externalImportPending: Boolean = false,
    onExternalImportFinished: (String) -> Unit = {},
    externalImportRequestId: String? = null,
) {
    val internalImportRequest = remember { mutableStateOf<CharacterImportRequest?>(null) }
    val stack = remember { mutableStateListOf<SettingsRoute>(SettingsRoute.Settings) }
    // Reading the last element of the snapshot list makes every push or pop recompose the host
    // with the new top route.
    val current = stack.last()

    // Appending makes the new route current. navState receives this lambda as its way to navigate
    // from the root.
    val navigateFromRoot: (SettingsRoute) -> Unit = { route -> stack.add(route) }
    val visible = rememberIsWidePane()
    val navState =
        rememberSettingsNavState(
            onBottomBarHidden,
            navigateFromRoot,
        )

    // Route-specific back. CharacterImport must always consume back; only
    // CharacterEdit registers the unsaved changes exit guard.
    val characterEditBackHandler = remember { mutableStateOf<(() -> Unit)?>(null) }
    val externalPromotionFromId = remember { mutableStateOf<String?>(null) }
    val characterImportBackHandler = remember { mutableStateOf<(() -> Unit)?>(null) }
    val canHandleCurrentRoute =
        when (current) {
            is SettingsRoute.CharacterImport -> true
            else -> stack.size > 1
        }
    // Back is consumed on CharacterImport and on any route above the Settings root. On
    // CharacterImport the handler registered by the screen runs, and only if none is registered
    // is the top entry removed directly. On PersonaEdit in the wide layout the registered handler
    // runs, and with none registered the top entry is popped.
    BackHandler(enabled = canHandleCurrentRoute) {
        when (current) {
            is SettingsRoute.CharacterImport ->
                characterImportBackHandler.value?.invoke() ?: stack.removeLastOrNull()
            is SettingsRoute.PersonaEdit -> {
                // The elvis falls through to popRoute only when no handler is stored, because an
                // invoked handler yields Unit, not null. In the narrow layout any stored handler
                // is ignored and the top entry is popped.
                if (visible) characterEditBackHandler.value?.invoke() ?: popRoute(stack, onBottomBarHidden)
                else popRoute(stack, onBottomBarHidden)
            }
            else -> popRoute(stack, onBottomBarHidden)
        }
    }

    // The route table moved to renderSettingsRoute in SettingsNavHost.kt.

    AppScaffold(title = current.title(), scrollBehavior = navState.scrollBehavior) {
        // One remembered scroll state serves the scaffold content for every route and is passed to
        // both scroll effects below.
        val scrollState = rememberScrollState()
        // Emit on every scroll value change.
        LaunchedEffect(scrollState) {
            snapshotFlow { scrollState.value }
                .collect { onScrollChanged(scrollState) }
        }
        // Depth decides the direction. A deeper target fades in while sliding from a fifth of its
        // width, for example 200 px on a 1000 px pane, over 200 ms. Going back slides the outgoing
        // screen out by that same fifth.
        AnimatedContent(
            targetState = current,
            transitionSpec = {
                if (targetState.depth > initialState.depth) {
                    (fadeIn(tween(200)) + slideInHorizontally { it / 5 }) togetherWith
                        fadeOut(tween(200))
                } else {
                    fadeIn(tween(200)) togetherWith
                        (fadeOut(tween(200)) + slideOutHorizontally { it / 5 })
                }
            },
            label = "settings_nav",
            modifier = Modifier.fillMaxSize(),
        ) { route ->
            renderRoute(route, visible)
        }
        // Keyed on current, so this effect restarts on each push or pop.
        LaunchedEffect(current) {
            // Scroll is restored as if an external CharacterImport for that id were showing when
            // three conditions hold: an external request is set, navState's waiting id for this
            // route equals the external id, and the top route is not already a CharacterImport
            // with that id. Otherwise the current route is used.
            val effectiveRoute =
                if (externalImportRequest != null &&
                    navState.waitingExternalRequestIdForRoute(current) == externalImportRequestId &&
                    (current as? SettingsRoute.CharacterImport)?.operationId != externalImportRequestId) {
                    SettingsRoute.CharacterImport(externalImportRequestId!!, CharacterImportRouteSource.EXTERNAL)
                } else current
            // The state reported here is the one navState returns for the current and effective
            // routes, not necessarily the live one.
            onScrollChanged(
                navState.restoredScrollState(
                    currentRoute = current,
                    effectiveRoute = effectiveRoute,
                    liveScrollState = scrollState,
                ),
            )
        }
        if (getPlatform().isDebug) {
            // Forward CE responses to the caller while the CE screen is shown.
            if (current == SettingsRoute.Ce) {
                // Keyed on Unit, so the callback is set once each time this branch enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) {
                    NokoBridge.getInstance().setCEResponseCallback { json -> onCeCallback(json) }
                }
            }
        }
    }
}
