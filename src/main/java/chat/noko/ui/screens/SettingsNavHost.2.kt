package chat.noko.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import chat.noko.model.PersonaType
import chat.noko.ui.CharacterImportAcknowledgeDecision
import chat.noko.ui.CharacterImportRequest
import chat.noko.ui.components.NokoBarFab

/**
 * Saves the settings route stack as a string so it survives process death.
 */
private val settingsStackSaver: Saver<SnapshotStateList<SettingsRoute>, String> = Saver(
    save = ::saveSettingsStack,
    restore = ::restoreSettingsStack,
)

@Composable
fun SettingsNavHost(
    deepLink: SettingsDeepLink? = null,
    externalImportRequest: CharacterImportRequest? = null,
    externalImportPending: Boolean = false,
    onDeepLinkConsumed: () -> Unit = {},
    onExternalImportFinished: (requestId: String) -> CharacterImportAcknowledgeDecision = ::ignoreExternalImportFinished,
    onOpenExplore: () -> Unit = {},
    onBarFab: ((NokoBarFab?) -> Unit)? = null,
    onBottomBarHidden: (Boolean) -> Unit = ::ignoreBottomBarHidden,
) {
    // The stack starts with the Settings root. Later code reads stack.last(), which throws if the
    // stack is ever empty. The saver restores the stack after process death.
    val stack = rememberSaveable(saver = settingsStackSaver) {
        mutableStateListOf<SettingsRoute>(SettingsRoute.Settings)
    }
    // Character import started from inside the settings host, if any.
    val internalImportRequest = remember { mutableStateOf<CharacterImportRequest?>(null) }
    // Deep link: reset the stack to the root, open the target route and then
    // report the link as consumed. A null link does nothing.
    LaunchedEffect(deepLink) {
        // A null link does nothing and does not report the link as consumed. Every other case
        // resets to the root before opening its target.
        when (deepLink) {
            SettingsDeepLink.CHARACTERS -> {
                resetToRoot(onBottomBarHidden, stack, internalImportRequest)
                stack.add(SettingsRoute.Personas(PersonaType.CHARACTER))
                onDeepLinkConsumed()
            }
            SettingsDeepLink.PERSONAS -> {
                resetToRoot(onBottomBarHidden, stack, internalImportRequest)
                stack.add(SettingsRoute.Personas(PersonaType.PERSONA))
                onDeepLinkConsumed()
            }
            SettingsDeepLink.BILLING_AND_USAGE -> {
                resetToRoot(onBottomBarHidden, stack, internalImportRequest)
                stack.add(SettingsRoute.UsageLimits)
                onDeepLinkConsumed()
            }
            // Start an internal import of the link's bytes from the root.
            is SettingsDeepLink.CHARACTER_IMPORT -> {
                resetToRoot(onBottomBarHidden, stack, internalImportRequest)
                startInternalImport(internalImportRequest, onBottomBarHidden, stack, deepLink.bytes)
                onDeepLinkConsumed()
            }
            // Open the character list, then the editor for the linked character on top of it.
            is SettingsDeepLink.CHARACTER_EDIT -> {
                resetToRoot(onBottomBarHidden, stack, internalImportRequest)
                // The character list is pushed under the editor, so backing out of the editor
                // lands on the list, not the root.
                push(onBottomBarHidden, stack, SettingsRoute.Personas(PersonaType.CHARACTER))
                push(onBottomBarHidden, stack, SettingsRoute.PersonaEdit(PersonaType.CHARACTER, deepLink.id))
                onDeepLinkConsumed()
            }
            null -> Unit
        }
    }

    val topRoute = stack.last()
    val externalImportRequestId = externalImportRequest?.id
    val externalPromotionFromId = remember { mutableStateOf<Any?>(null) }
    val characterImportBackHandler = remember { mutableStateOf<Any?>(null) }
    val characterEditBackHandler = remember { mutableStateOf<Any?>(null) }
    // Open the import route for an external request, unless an internal import
    // is running or the import route is already on top.
    LaunchedEffect(externalImportRequestId, externalImportPending, topRoute) {
        if (
            internalImportRequest.value == null &&
            externalImportRequest != null &&
            topRoute !is SettingsRoute.CharacterImport
        ) {
            resetToRoot(onBottomBarHidden, stack, internalImportRequest)
            stack.add(
                SettingsRoute.CharacterImport(
                    requestId = externalImportRequest.id,
                    source = CharacterImportRouteSource.EXTERNAL,
                ),
            )
        }
    }
    // The bottom bar is hidden while a persona is being edited.
    LaunchedEffect(topRoute) {
        // This runs on every top route change, so leaving the editor shows the bar again.
        onBottomBarHidden(topRoute is SettingsRoute.PersonaEdit)
    }
    // Route that last set the bar FAB; the FAB is cleared once a different
    // route is on top.
    var fabOwnerRoute by remember { mutableStateOf<SettingsRoute?>(null) }
    val routedBarFab: ((NokoBarFab) -> Unit)? = onBarFab?.let { sink ->
        remember(stack, sink) {
            { fab: NokoBarFab ->
                if (stack.last().ownsBarFab) {
                    fabOwnerRoute = stack.last()
                    sink(fab)
                }
            }
        }
    }
    if (onBarFab != null) {
        LaunchedEffect(topRoute) {
            // A null FAB is sent only once a route has set one and a different route is on top.
            // Route changes without a set FAB send nothing.
            if (fabOwnerRoute != null && fabOwnerRoute != topRoute) {
                fabOwnerRoute = null
                onBarFab(null)
            }
        }
    }
    // The lambda is remembered on its inputs so it stays the same instance across recompositions.
    val navigateFromRoot: (SettingsRootDestination) -> Unit = remember(
        onBottomBarHidden,
        stack,
    ) {
        { destination: SettingsRootDestination ->
            navigateFromRootDestination(onBottomBarHidden, stack, internalImportRequest, destination)
        }
    }
    val renderRoute: @Composable (SettingsRoute, Boolean) -> Unit = { route, isVisible ->
        renderSettingsRoute(
            navigateFromRoot,
            stack,
            onBottomBarHidden,
            routedBarFab,
            onOpenExplore,
            externalImportRequest,
            externalImportPending,
            onExternalImportFinished,
            externalImportRequestId,
            internalImportRequest,
            characterEditBackHandler,
            externalPromotionFromId,
            characterImportBackHandler,
            route,
            isVisible,
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        renderBoxContent(
            this,
            stack,
            topRoute,
            onBottomBarHidden,
            onExternalImportFinished,
            externalImportRequestId,
            externalImportPending,
            characterEditBackHandler,
            characterImportBackHandler,
            internalImportRequest,
            externalPromotionFromId,
            navigateFromRoot,
            renderRoute,
        )
    }
}
