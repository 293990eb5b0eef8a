/*
 * Runs the settings area as a back stack of SettingsRoute values held in a snapshot state list,
 * which is saved across recreation as a JSON string. Deep links, root-menu choices and screen
 * callbacks all change that one stack through push, pop and resetToRoot, and each of these also
 * reports whether the bottom bar should be hidden. Character imports can start inside the host or
 * come from an external request. Both run on a CharacterImport route, and acknowledgeImport
 * decides whether leaving that route pops it, marks it STALE or PROMOTEs it. Back handlers
 * registered by the editor and import screens are kept in shared state and run before any plain
 * pop in finishImportOrPop.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_screen_title
import chat.noko.shared.resources.account_security
import chat.noko.shared.resources.persona_list_title_characters
import chat.noko.shared.resources.persona_list_title_personas
import chat.noko.shared.resources.settings_title
import chat.noko.ui.CharacterImportAcknowledgeDecision
import chat.noko.ui.CharacterImportExitPath
import chat.noko.ui.CharacterImportRequest
import chat.noko.ui.CharacterImportSource
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.decideCharacterImportAcknowledgement
import chat.noko.ui.screens.explore.ExploreDetailScreen
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.jetbrains.compose.resources.stringResource

internal const val SETTINGS_PANE_COUNT = 3

/**
 * The discriminator property "routeType" tells the decoder which route subclass each stack entry
 * is. Unknown keys are skipped, so a saved entry carrying extra fields still decodes. Decode
 * failures are caught in decodeSettingsRouteStack, but nothing here catches encoding failures.
 */
private val settingsRouteJson = Json {
    ignoreUnknownKeys = true
    classDiscriminator = "routeType"
    serializersModule = SerializersModule {
        polymorphic(SettingsRoute::class) {
            subclass(SettingsRoute.Settings::class, SettingsRoute.Settings.serializer())
            subclass(SettingsRoute.ChatPreferences::class, SettingsRoute.ChatPreferences.serializer())
            subclass(SettingsRoute.Account::class, SettingsRoute.Account.serializer())
            subclass(SettingsRoute.UsageLimits::class, SettingsRoute.UsageLimits.serializer())
            subclass(SettingsRoute.Security::class, SettingsRoute.Security.serializer())
            subclass(SettingsRoute.DeviceLink::class, SettingsRoute.DeviceLink.serializer())
            subclass(SettingsRoute.Ce::class, SettingsRoute.Ce.serializer())
            subclass(SettingsRoute.Personas::class, SettingsRoute.Personas.serializer())
            subclass(SettingsRoute.PersonaEdit::class, SettingsRoute.PersonaEdit.serializer())
            subclass(SettingsRoute.CharacterImport::class, SettingsRoute.CharacterImport.serializer())
            subclass(SettingsRoute.Appearance::class, SettingsRoute.Appearance.serializer())
            subclass(SettingsRoute.Polkit::class, SettingsRoute.Polkit.serializer())
            subclass(SettingsRoute.NokoLabs::class, SettingsRoute.NokoLabs.serializer())
            subclass(SettingsRoute.Treatments::class, SettingsRoute.Treatments.serializer())
            subclass(SettingsRoute.Models::class, SettingsRoute.Models.serializer())
            subclass(SettingsRoute.ExploreDetail::class, SettingsRoute.ExploreDetail.serializer())
        }
    }
}

/**
 * Maps a route to the root entry it belongs to, with null meaning the root itself. The account
 * subpages (Security, DeviceLink, UsageLimits, Ce, Models, ExploreDetail) all map to ACCOUNT.
 * Persona routes split by type, so PersonaEdit(CHARACTER, id) maps to CHARACTERS and
 * PersonaEdit(PERSONA, id) maps to PERSONAS. The when has no else branch, so every new route
 * subtype needs a branch here.
 */
internal fun settingsRootDestination(route: SettingsRoute?): SettingsRootDestination? = when (route) {
    null, SettingsRoute.Settings -> null
    SettingsRoute.Account,
    SettingsRoute.UsageLimits,
    SettingsRoute.Security,
    SettingsRoute.DeviceLink,
    SettingsRoute.Ce,
    SettingsRoute.Models,
    is SettingsRoute.ExploreDetail -> SettingsRootDestination.ACCOUNT
    SettingsRoute.ChatPreferences -> SettingsRootDestination.CHAT_PREFERENCES
    is SettingsRoute.Personas ->
        if (route.type == PersonaType.CHARACTER) SettingsRootDestination.CHARACTERS else SettingsRootDestination.PERSONAS
    is SettingsRoute.PersonaEdit ->
        if (route.type == PersonaType.CHARACTER) SettingsRootDestination.CHARACTERS else SettingsRootDestination.PERSONAS
    is SettingsRoute.CharacterImport -> SettingsRootDestination.CHARACTERS
    SettingsRoute.Appearance -> SettingsRootDestination.APPEARANCE
    SettingsRoute.Polkit -> SettingsRootDestination.PRIVACY_APP_LOCK
    SettingsRoute.NokoLabs -> SettingsRootDestination.NOKO_LABS
    SettingsRoute.Treatments -> SettingsRootDestination.TREATMENTS
}

internal fun encodeSettingsRouteStack(routes: List<SettingsRoute>): String =
    settingsRouteJson.encodeToString(ListSerializer(SettingsRoute.serializer()), routes)

/**
 * Any parse error gives an empty list, and an empty result becomes [Settings]. For example, both
 * "[]" and unreadable text restore as [Settings]. The restored stack therefore always has at least
 * one entry, which stack.last() in SettingsNavHost needs. A decoded stack that does not start with
 * Settings is kept unchanged.
 */
internal fun decodeSettingsRouteStack(encoded: String): List<SettingsRoute> =
    runCatching {
        settingsRouteJson.decodeFromString(ListSerializer(SettingsRoute.serializer()), encoded)
    }
        .getOrElse { emptyList() }
        .ifEmpty { listOf(SettingsRoute.Settings) }

// Picks a pane other than the selected one: the first free pane, otherwise the least visible one.
fun reusableSettingsPaneSlot(
    paneCount: Int,
    selectedPane: Int,
    occupied: (Int) -> Boolean,
    alpha: (Int) -> Float,
): Int {
    // Example: with paneCount 3 and selectedPane 1, the candidates are [0, 2]. If pane 0 is
    // occupied and pane 2 is free, the result is 2. If both are occupied with alpha 0.4 and 0.1,
    // the result is 2, and on an alpha tie the lower index wins. minBy throws when there are no
    // candidates, so paneCount must leave at least one pane besides the selected one.
    val candidates = (0 until paneCount).filter { it != selectedPane }
    return candidates.firstOrNull { !occupied(it) }
        ?: candidates.minBy { alpha(it) }
}

/**
 * Saves the settings route stack as a string so it survives process death.
 */
private val settingsStackSaver: Saver<SnapshotStateList<SettingsRoute>, String> = Saver(
    save = { saveSettingsStack(it) },
    restore = ::restoreSettingsStack,
)

/**
 * Owns the route stack and the state shared by its screens: the internal import request, the
 * promoted external import id and the two registered back handlers. Three effects keyed on inputs
 * and on the top route keep the stack, the bottom bar and the bar FAB in line with deep links and
 * external imports. Laying out the routes is left to SettingsNavHostContent.
 */
@Composable
internal fun SettingsNavHost(
    deepLink: SettingsDeepLink? = null,
    externalImportRequest: CharacterImportRequest? = null,
    externalImportPending: Boolean = false,
    onDeepLinkConsumed: () -> Unit = {},
    onExternalImportFinished: (requestId: String) -> CharacterImportAcknowledgeDecision = ::ignoreExternalImportFinished,
    onOpenExplore: () -> Unit = {},
    onBarFab: ((NokoBarFab?) -> Unit)? = null,
    onBottomBarHidden: (Boolean) -> Unit = ::ignoreBottomBarHidden,
) {
    // The initial value is [Settings]. After recreation the saver rebuilds the list from its JSON
    // string instead.
    val stack = rememberSaveable(saver = settingsStackSaver) {
        mutableStateListOf<SettingsRoute>(SettingsRoute.Settings)
    }
    // Character import started from inside the settings host, if any.
    val internalImportRequest = remember { mutableStateOf<CharacterImportRequest?>(null) }
    // Deep link: reset the stack to the root, open the target route and then
    // report the link as consumed. A null link does nothing.
    LaunchedEffect(deepLink) {
        // The effect is keyed on deepLink, so it reruns only when the link value changes.
        // onDeepLinkConsumed is called after the stack has already been rebuilt.
        when (deepLink) {
            SettingsDeepLink.CHARACTERS -> {
                // resetToRoot also clears any internal import request, so an unfinished internal
                // import is dropped whenever a deep link arrives.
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
                // After the reset, the stack becomes [Settings, CharacterImport(INTERNAL)], with a
                // new request id that holds the link's bytes.
                startInternalImport(internalImportRequest, onBottomBarHidden, stack, deepLink.bytes)
                onDeepLinkConsumed()
            }
            // Open the character list, then the editor for the linked character on top of it.
            is SettingsDeepLink.CHARACTER_EDIT -> {
                resetToRoot(onBottomBarHidden, stack, internalImportRequest)
                // Uses push rather than add, so pushing the editor hides the bottom bar at once.
                // The result is [Settings, Personas(CHARACTER), PersonaEdit(CHARACTER, id)].
                push(onBottomBarHidden, stack, SettingsRoute.Personas(PersonaType.CHARACTER))
                push(onBottomBarHidden, stack, SettingsRoute.PersonaEdit(PersonaType.CHARACTER, deepLink.id))
                onDeepLinkConsumed()
            }
            null -> Unit
        }
    }

    // The stack is never empty, because pop keeps one entry and resetToRoot leaves one. Reading
    // last() during composition recomposes the host whenever the stack changes.
    val topRoute = stack.last()
    val externalImportRequestId = externalImportRequest?.id
    // Holds the operationId of the external import route that last received PROMOTE.
    // acknowledgeImport and the import screen's recoveryPending flag compare against it.
    val externalPromotionFromId = remember { mutableStateOf<String?>(null) }
    // Each handler is stored together with the route that registered it. finishImportOrPop runs a
    // handler only when that route equals the current top, so a handler left behind by an earlier
    // route is ignored.
    val characterImportBackHandler =
        remember { mutableStateOf<Pair<SettingsRoute.CharacterImport, () -> Unit>?>(null) }
    val characterEditBackHandler =
        remember { mutableStateOf<Pair<SettingsRoute.PersonaEdit, () -> Unit>?>(null) }
    // Open the import route for an external request, unless an internal import
    // is running or the import route is already on top.
    LaunchedEffect(externalImportRequestId, externalImportPending, topRoute) {
        // topRoute is one of the keys, so leaving the import route while an external request is
        // still present reruns this effect. The import route is then opened again unless an
        // internal import is active.
        if (
            internalImportRequest.value == null &&
            externalImportRequest != null &&
            topRoute !is SettingsRoute.CharacterImport
        ) {
            // The reset discards whatever screen was open before the external import route is
            // placed on top.
            resetToRoot(onBottomBarHidden, stack, internalImportRequest)
            stack.add(
                SettingsRoute.CharacterImport(
                    operationId = externalImportRequest.id,
                    source = CharacterImportRouteSource.EXTERNAL,
                ),
            )
        }
    }
    // The bottom bar is hidden while a persona is being edited.
    LaunchedEffect(topRoute) {
        // Re-states the bar visibility after any stack change, including a restored stack or a
        // direct stack.add that skipped push.
        onBottomBarHidden(topRoute is SettingsRoute.PersonaEdit)
    }
    // Route that last set the bar FAB; the FAB is cleared once a different
    // route is on top.
    var fabOwnerRoute by remember { mutableStateOf<SettingsRoute?>(null) }
    // The forwarding lambda reads stack.last() when it is called, not when it is composed. A FAB
    // set from a screen that is no longer on top is therefore dropped, and ownership is recorded
    // only for a top route that owns the FAB.
    val routedBarFab: ((NokoBarFab?) -> Unit)? = onBarFab?.let { sink ->
        remember(stack, sink) {
            { fab: NokoBarFab? ->
                if (stack.last().ownsBarFab) {
                    fabOwnerRoute = stack.last()
                    sink(fab)
                }
            }
        }
    }
    if (onBarFab != null) {
        LaunchedEffect(topRoute) {
            // Example: the owner is Personas(CHARACTER), then PersonaEdit is pushed. The top route
            // now differs from the owner, so the FAB is cleared with onBarFab(null) and ownership
            // is reset.
            if (fabOwnerRoute != null && fabOwnerRoute != topRoute) {
                fabOwnerRoute = null
                onBarFab(null)
            }
        }
    }
    // internalImportRequest is not a key because it is a remembered state object that stays the
    // same across recompositions.
    val navigateFromRoot: (SettingsRootDestination) -> Unit = remember(
        onBottomBarHidden,
        stack,
    ) {
        { destination: SettingsRootDestination ->
            navigateFromRootDestination(onBottomBarHidden, stack, internalImportRequest, destination)
        }
    }
    // Every route is drawn through this lambda with the host's shared state. isVisible is passed
    // on so screens in hidden panes can hold back their side effects.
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
        SettingsNavHostContent(
            stack = stack,
            topRoute = topRoute,
            onBottomBarHidden = onBottomBarHidden,
            onExternalImportFinished = onExternalImportFinished,
            externalImportRequestId = externalImportRequestId,
            externalImportPending = externalImportPending,
            characterEditBackHandler = characterEditBackHandler,
            characterImportBackHandler = characterImportBackHandler,
            internalImportRequest = internalImportRequest,
            externalPromotionFromId = externalPromotionFromId,
            navigateFromRoot = navigateFromRoot,
            renderRoute = renderRoute,
        )
    }
}

/** Back label for a route: its title, or null for routes without one. */
@Composable
internal fun backLabelFor(route: SettingsRoute?): String? = when (route) {
    // Only Settings, Account, Personas and Security have a back label. Every other route gets
    // null.
    SettingsRoute.Settings -> stringResource(Res.string.settings_title)
    SettingsRoute.Account -> stringResource(Res.string.account_screen_title)
    is SettingsRoute.Personas ->
        stringResource(
            if (route.type == PersonaType.CHARACTER) Res.string.persona_list_title_characters
            else Res.string.persona_list_title_personas
        )
    SettingsRoute.Security -> stringResource(Res.string.account_security)
    else -> null
}

/**
 * The bar is hidden exactly when the pushed route is PersonaEdit and shown for any other route.
 * This is set before the stack changes.
 */
private fun push(
    onBottomBarHidden: (Boolean) -> Unit,
    stack: SnapshotStateList<SettingsRoute>,
    route: SettingsRoute
) {
    // The bottom bar is hidden while a persona editor is on top.
    onBottomBarHidden(route is SettingsRoute.PersonaEdit)
    stack.add(route)
}

internal fun pop(
    stack: SnapshotStateList<SettingsRoute>,
    onBottomBarHidden: (Boolean) -> Unit
) {
    // Does nothing on a single-entry stack, so the root is never popped. Bar visibility follows
    // the route that becomes the top. Example: popping [Settings, Personas, PersonaEdit] leaves
    // Personas on top, so onBottomBarHidden(false) is called.
    if (stack.size > 1) {
        onBottomBarHidden(stack[stack.lastIndex - 1] is SettingsRoute.PersonaEdit)
        stack.removeAt(stack.lastIndex)
    }
}

/**
 * Keeps only stack[0] and shows the bar again. It also clears the internal import request, so that
 * request's bytes stop reaching any import screen.
 */
private fun resetToRoot(
    onBottomBarHidden: (Boolean) -> Unit,
    stack: SnapshotStateList<SettingsRoute>,
    internalImportRequest: MutableState<CharacterImportRequest?>
) {
    onBottomBarHidden(false)
    internalImportRequest.value = null
    while (stack.size > 1) stack.removeAt(stack.lastIndex)
}

@OptIn(ExperimentalUuidApi::class)
private fun startInternalImport(
    internalImportRequest: MutableState<CharacterImportRequest?>,
    onBottomBarHidden: (Boolean) -> Unit,
    stack: SnapshotStateList<SettingsRoute>,
    data: ByteArray
) {
    // A random id ties the route to its request. renderSettingsRoute hands bytes to the import
    // screen only while the ids match.
    val request = CharacterImportRequest(Uuid.random().toString(), data)
    // The request is set before the push so the import route finds its bytes on its first render.
    internalImportRequest.value = request
    push(
        onBottomBarHidden,
        stack,
        SettingsRoute.CharacterImport(
            operationId = request.id,
            source = CharacterImportRouteSource.INTERNAL
        )
    )
}

/**
 * Handles back for the top route in a fixed order. First comes a character editor's registered
 * handler, then a plain pop for any non-import route, then the import route's registered handler.
 * Last, acknowledgeImport is called with the given exit path, and the route is popped only on POP.
 */
internal fun finishImportOrPop(
    top: SettingsRoute,
    characterEditBackHandler: MutableState<Pair<SettingsRoute.PersonaEdit, () -> Unit>?>,
    stack: SnapshotStateList<SettingsRoute>,
    onBottomBarHidden: (Boolean) -> Unit,
    characterImportBackHandler: MutableState<Pair<SettingsRoute.CharacterImport, () -> Unit>?>,
    onExternalImportFinished: (String) -> CharacterImportAcknowledgeDecision,
    externalImportRequestId: String?,
    externalImportPending: Boolean,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    externalPromotionFromId: MutableState<String?>,
    path: CharacterImportExitPath
) {
    // A back handler registered for the character editor on top runs instead of a pop.
    // Persona edits do not intercept.
    val editRoute = top as? SettingsRoute.PersonaEdit
    val handler = characterEditBackHandler.value
    // The handler must have been registered by this exact editor route, and the route must be a
    // character. A persona editor, or a handler left by an earlier editor, falls through to the
    // pop below.
    if (handler != null && handler.first == editRoute && editRoute?.type == PersonaType.CHARACTER) {
        handler.second()
        return
    }
    // Any route that is not an import route, including a persona editor, is simply popped.
    val route = top as? SettingsRoute.CharacterImport ?: run {
        pop(stack, onBottomBarHidden)
        return
    }
    // A back handler registered for this import route takes over the back action.
    val importHandler = characterImportBackHandler.value
    if (importHandler != null && importHandler.first == route) {
        importHandler.second()
        return
    }
    val decision = acknowledgeImport(
        onExternalImportFinished,
        externalImportRequestId,
        externalImportPending,
        internalImportRequest,
        externalPromotionFromId,
        path,
        route
    )
    // On STALE or PROMOTE the import route stays on the stack.
    if (decision == CharacterImportAcknowledgeDecision.POP) pop(stack, onBottomBarHidden)
}

/**
 * Works out the decision for leaving an import route, then updates the shared import state to
 * match it. Both finishImportOrPop and finishCharacterImport call it before they decide whether to
 * pop.
 */
internal fun acknowledgeImport(
    onExternalImportFinished: (String) -> CharacterImportAcknowledgeDecision,
    currentExternalId: String?,
    externalRequestPending: Boolean,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    externalPromotionFromId: MutableState<String?>,
    path: CharacterImportExitPath,
    route: SettingsRoute.CharacterImport
): CharacterImportAcknowledgeDecision {
    val decision = when (route.source) {
        CharacterImportRouteSource.INTERNAL -> {
            val activeId = internalImportRequest.value?.id
            // Example: a route with operationId "a" while the active internal request is "b" gives
            // STALE. With no active internal request, the route's own id is passed as both
            // operation id and current id.
            if (activeId != null && activeId != route.operationId) {
                CharacterImportAcknowledgeDecision.STALE
            } else decideCharacterImportAcknowledgement(
                path,
                route.operationId,
                route.operationId,
                CharacterImportSource.INTERNAL,
                onExternalImportFinished
            )
        }
        // For an external route: if the current external id matches, the decision is delegated. If
        // there is no current request, the result is STALE only while a request is pending and
        // this route was the one promoted; otherwise it is POP. Any other external id also gives
        // POP.
        CharacterImportRouteSource.EXTERNAL -> when (currentExternalId) {
            route.operationId -> decideCharacterImportAcknowledgement(
                path,
                route.operationId,
                currentExternalId,
                CharacterImportSource.EXTERNAL,
                onExternalImportFinished
            )
            null -> if (externalRequestPending && externalPromotionFromId.value == route.operationId) {
                CharacterImportAcknowledgeDecision.STALE
            } else CharacterImportAcknowledgeDecision.POP
            else -> CharacterImportAcknowledgeDecision.POP
        }
    }
    // STALE and any other decision change no state.
    when (decision) {
        CharacterImportAcknowledgeDecision.PROMOTE -> {
            // Remembering the promoted route lets a later exit return STALE, and lets the screen
            // show recoveryPending, while the replacement request is still pending.
            externalPromotionFromId.value = route.operationId
        }
        CharacterImportAcknowledgeDecision.POP -> when (route.source) {
            CharacterImportRouteSource.EXTERNAL -> {
                // The promotion mark is cleared only if it belongs to this route, so a mark left
                // by another operation survives.
                if (externalPromotionFromId.value == route.operationId) externalPromotionFromId.value = null
            }
            CharacterImportRouteSource.INTERNAL -> {
                // The internal request is cleared only if it is this route's own request.
                if (internalImportRequest.value?.id == route.operationId) internalImportRequest.value = null
            }
        }
        else -> Unit
    }
    return decision
}

// Unknown keys are ignored and sealed route subtypes are discriminated via the `kind` field.
private fun configureSettingsRouteJson(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    builder.classDiscriminator = "kind"
}

// Saver for the route stack: encoded to a string and decoded back into a state list.
private fun SaverScope.saveSettingsStack(stack: SnapshotStateList<SettingsRoute>): String =
    encodeSettingsRouteStack(stack.toList())

/**
 * Builds a new state list from the decoded routes, so a broken saved string still restores as
 * [Settings].
 */
private fun restoreSettingsStack(encoded: String): SnapshotStateList<SettingsRoute> =
    mutableStateListOf<SettingsRoute>().also { it.addAll(decodeSettingsRouteStack(encoded)) }

// Defaults for a host with no external import coordinator or bottom bar: an external import
// finishing is simply popped, and bar visibility changes go nowhere.
private fun ignoreExternalImportFinished(requestId: String): CharacterImportAcknowledgeDecision =
    CharacterImportAcknowledgeDecision.POP

private fun ignoreBottomBarHidden(hidden: Boolean) = Unit

/** Only the persona/character list publishes a bar FAB. */
private val SettingsRoute.ownsBarFab: Boolean
    get() = this is SettingsRoute.Personas

/** Opens a root destination on a fresh stack, so the root list never stacks duplicates. */
private fun navigateFromRootDestination(
    onBottomBarHidden: (Boolean) -> Unit,
    stack: SnapshotStateList<SettingsRoute>,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    destination: SettingsRootDestination,
) {
    // Always resets first, so the root entry opens on a fresh stack. Example: choosing PERSONAS
    // from [Settings, Account, Security] gives [Settings, Personas(PERSONA)].
    resetToRoot(onBottomBarHidden, stack, internalImportRequest)
    push(
        onBottomBarHidden,
        stack,
        when (destination) {
            // For each root entry this picks a route that settingsRootDestination maps back to the
            // same entry.
            SettingsRootDestination.ACCOUNT -> SettingsRoute.Account
            SettingsRootDestination.CHAT_PREFERENCES -> SettingsRoute.ChatPreferences
            SettingsRootDestination.PERSONAS -> SettingsRoute.Personas(PersonaType.PERSONA)
            SettingsRootDestination.CHARACTERS -> SettingsRoute.Personas(PersonaType.CHARACTER)
            SettingsRootDestination.APPEARANCE -> SettingsRoute.Appearance
            SettingsRootDestination.PRIVACY_APP_LOCK -> SettingsRoute.Polkit
            SettingsRootDestination.NOKO_LABS -> SettingsRoute.NokoLabs
            SettingsRootDestination.TREATMENTS -> SettingsRoute.Treatments
        },
    )
}

// Draws the screen for a single settings route.
@Composable
private fun renderSettingsRoute(
    navigateFromRoot: (SettingsRootDestination) -> Unit,
    stack: SnapshotStateList<SettingsRoute>,
    onBottomBarHidden: (Boolean) -> Unit,
    routedBarFab: ((NokoBarFab?) -> Unit)?,
    onOpenExplore: () -> Unit,
    externalImportRequest: CharacterImportRequest?,
    externalImportPending: Boolean,
    onExternalImportFinished: (String) -> CharacterImportAcknowledgeDecision,
    externalImportRequestId: String?,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    characterEditBackHandler: MutableState<Pair<SettingsRoute.PersonaEdit, () -> Unit>?>,
    externalPromotionFromId: MutableState<String?>,
    characterImportBackHandler: MutableState<Pair<SettingsRoute.CharacterImport, () -> Unit>?>,
    current: SettingsRoute,
    visible: Boolean,
) {
    // Maps each route to its screen and wires that screen's back and forward actions to pop and
    // push on the shared stack. Most screens get a back action that simply pops.
    when (current) {
        SettingsRoute.Settings ->
            SettingsScreen(
                navigateFromRoot,
            )
        SettingsRoute.ChatPreferences ->
            ChatPreferencesScreen(
                { pop(stack, onBottomBarHidden) },
            )
        is SettingsRoute.Personas -> {
            // Only the character list gets an import action, which starts an internal import. The
            // FAB sink is passed only while the route is visible, so a list in a hidden pane
            // cannot publish a FAB.
            PersonaListScreen(
                type = current.type,
                onBack = { pop(stack, onBottomBarHidden) },
                onEdit = { id -> push(onBottomBarHidden, stack, SettingsRoute.PersonaEdit(current.type, id)) },
                onCreate = { push(onBottomBarHidden, stack, SettingsRoute.PersonaEdit(current.type, null)) },
                onImport = if (current.type == PersonaType.CHARACTER) { { bytes: ByteArray -> startInternalImport(internalImportRequest, onBottomBarHidden, stack, bytes) } } else null,
                onBarFab = if (visible) routedBarFab else null,
                onShowInExplore = { id -> push(onBottomBarHidden, stack, SettingsRoute.ExploreDetail(id)) },
            )
        }
        is SettingsRoute.PersonaEdit ->
            PersonaEditScreen(
                type = current.type,
                editId = current.id,
                onBack = { pop(stack, onBottomBarHidden) },
                routeVisible = visible,
                registerCharacterBackHandler = { handler -> characterEditBackHandler.value = current to handler },
            )
        SettingsRoute.Models ->
            ModelListScreen(
                { pop(stack, onBottomBarHidden) },
            )
        SettingsRoute.Ce ->
            CeScreen(
                onBack = { pop(stack, onBottomBarHidden) },
                onOpenModels = { push(onBottomBarHidden, stack, SettingsRoute.Models) },
            )
        SettingsRoute.Appearance ->
            AppearanceScreen(
                { pop(stack, onBottomBarHidden) },
            )
        SettingsRoute.Polkit ->
            NokoPolkitScreen(
                { pop(stack, onBottomBarHidden) },
            )
        SettingsRoute.NokoLabs ->
            NokoLabsScreen(
                { pop(stack, onBottomBarHidden) },
            )
        SettingsRoute.Treatments ->
            TreatmentsScreen(
                { pop(stack, onBottomBarHidden) },
                onOpenExplore = onOpenExplore,
            )
        SettingsRoute.UsageLimits ->
            UsageLimitsScreen(
                { pop(stack, onBottomBarHidden) },
            )
        SettingsRoute.Account ->
            AccountScreen(
                { pop(stack, onBottomBarHidden) },
                { push(onBottomBarHidden, stack, SettingsRoute.Security) },
                { push(onBottomBarHidden, stack, SettingsRoute.UsageLimits) },
                { push(onBottomBarHidden, stack, SettingsRoute.Ce) },
            )
        SettingsRoute.Security ->
            SecurityScreen(
                { pop(stack, onBottomBarHidden) },
                { push(onBottomBarHidden, stack, SettingsRoute.DeviceLink) },
            )
        SettingsRoute.DeviceLink ->
            DeviceLinkApproveScreen(
                { pop(stack, onBottomBarHidden) },
            )
        is SettingsRoute.ExploreDetail ->
            ExploreDetailScreen(
                id = current.id,
                onBack = { pop(stack, onBottomBarHidden) },
            )
        is SettingsRoute.CharacterImport -> key(current) {
            // Bytes are taken only from the request whose id matches this route's operationId. A
            // route whose request has been cleared or replaced gets null.
            val bytes = when (current.source) {
                CharacterImportRouteSource.INTERNAL ->
                    internalImportRequest.value?.takeIf { it.id == current.operationId }?.bytes
                CharacterImportRouteSource.EXTERNAL ->
                    externalImportRequest?.takeIf { it.id == current.operationId }?.bytes
            }
            // recoveryPending is true only for an external route whose request is gone while a new
            // one is pending, and only when this route holds the promotion mark.
            CharacterImportScreen(
                operationId = current.operationId,
                bytes = bytes,
                recoveryPending = current.source == CharacterImportRouteSource.EXTERNAL && externalImportRequest == null && externalImportPending && externalPromotionFromId.value == current.operationId,
                onBack = { finishCharacterImport(current, stack, onExternalImportFinished, externalImportRequestId, externalImportPending, internalImportRequest, externalPromotionFromId, onBottomBarHidden) },
                registerBackHandler = { handler -> characterImportBackHandler.value = current to handler },
            )
        }
    }
}

// The import screen's own exit (its back handler already ran): acknowledge on the SCREEN path and
// pop only when the acknowledgement says so.
private fun finishCharacterImport(
    route: SettingsRoute.CharacterImport,
    stack: SnapshotStateList<SettingsRoute>,
    onExternalImportFinished: (String) -> CharacterImportAcknowledgeDecision,
    externalImportRequestId: String?,
    externalImportPending: Boolean,
    internalImportRequest: MutableState<CharacterImportRequest?>,
    externalPromotionFromId: MutableState<String?>,
    onBottomBarHidden: (Boolean) -> Unit,
) {
    // The SCREEN path is used because this is the screen's own exit rather than a host-level back
    // action.
    val decision = acknowledgeImport(
        onExternalImportFinished,
        externalImportRequestId,
        externalImportPending,
        internalImportRequest,
        externalPromotionFromId,
        CharacterImportExitPath.SCREEN,
        route,
    )
    // The extra check that the route is still on top keeps a late callback from an import route
    // that has already left the top from popping some other route.
    if (decision == CharacterImportAcknowledgeDecision.POP && stack.lastOrNull() == route) {
        pop(stack, onBottomBarHidden)
    }
}
