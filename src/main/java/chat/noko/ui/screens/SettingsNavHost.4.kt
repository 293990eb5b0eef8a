/*
 * Runs the settings tab as an in-memory back stack of SettingsRoute values, rendering the last
 * entry through AnimatedContent. Forward navigation appends to the stack, and system back pops one
 * level unless the character edit or import screen has registered a handler for the current top.
 * Four dedicated sub-screens hide the bottom bar when pushed, and their hide requests are merged
 * with the shell's hideBottomBar lock. Child screens report FABs through syncFabOwner, which
 * tracks ownership by the stack top. External character bytes are deduplicated by request id and
 * handed to the view model, whose promotion may start an internal import.
 */
package chat.noko.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import chat.noko.model.PersonaType
import chat.noko.ui.CharacterImportAcknowledgeDecision
import chat.noko.ui.CharacterImportExitPath
import chat.noko.ui.components.NokoBarFab
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Each value is one stack entry. Data objects and data classes compare structurally, so two
 * PersonaEdit entries with the same type and id are equal, and the back-handler and FAB ownership
 * checks rely on that equality.
 */
private sealed interface SettingsRoute {
    data object Root : SettingsRoute
    data object Account : SettingsRoute
    data object Provider : SettingsRoute
    data object Models : SettingsRoute
    data object RoutingPolicy : SettingsRoute
    data object ChatPreferences : SettingsRoute
    data object McpHub : SettingsRoute
    /**
     * One list screen serves both personas and characters, chosen by type.
     */
    data class Personas(val type: PersonaType) : SettingsRoute
    /**
     * personaId is null for a new persona. A new character gets a random UUID string instead, and
     * an existing entry carries its stored id.
     */
    data class PersonaEdit(val type: PersonaType, val personaId: String?) : SettingsRoute
    data object Appearance : SettingsRoute
    data object Polkit : SettingsRoute
    data object NokoLabs : SettingsRoute
    data object Treatments : SettingsRoute
    data object Voice : SettingsRoute
    data object Explore : SettingsRoute
    /**
     * The id is passed unchanged to ExploreDetailScreen as cardId.
     */
    data class ExploreDetail(val id: String) : SettingsRoute
    data object CharacterImport : SettingsRoute
}

/**
 * Only these four routes hide the bar when pushed and honour screen-driven hide requests. Pushing
 * any other route shows the bar.
 */
private val SettingsRoute.isDedicatedSubScreen: Boolean
    get() = this is SettingsRoute.Provider ||
        this is SettingsRoute.Models ||
        this is SettingsRoute.RoutingPolicy ||
        this is SettingsRoute.McpHub

/** Stepping out of hide-able territory clears a male-mode hide / onboarding lock. */
private fun onBottomBarHiddenFor(
    route: SettingsRoute,
    requested: Boolean,
    hideable: Boolean,
    lockedHidden: Boolean,
): Boolean =
    if (route.isDedicatedSubScreen && hideable) {
        // The shell lock wins here. With lockedHidden true, a request of false still yields true
        // (hidden); with lockedHidden false, the screen's own request passes through unchanged.
        lockedHidden || requested
    } else {
        // Any route outside the dedicated four, or one passed with hideable false, resolves to
        // visible whatever was requested.
        false
    }

/**
 * Settings tab stack. Back pops one level via [BackHandler].
 */
@OptIn(ExperimentalUuidApi::class)
@Composable
fun SettingsNavHost(
    viewModel: SettingsViewModel,
    onPickPhoto: () -> Unit,
    onPickPhotoFile: () -> Unit,
    onPickPhotoCamera: () -> Unit,
    onPickPersonaPhoto: () -> Unit,
    onExport: () -> Unit,
    onTestNotification: () -> Unit,
    onPickVoiceAudio: () -> Unit,
    onFontFileImported: (uriString: String, name: String) -> Unit,
    onFontsFolderOpened: (uriString: String) -> Unit,
    onFontDelete: (String) -> Unit,
    characterImportRequestId: String?,
    characterImportBytes: ByteArray?,
    onBottomBarHidden: (Boolean) -> Unit,
    hideBottomBar: Boolean,
    onHomeRequested: () -> Unit = {},
    /**
     * Provides a screen's FAB to the shell-level [chat.noko.ui.components.AdaptiveNokoBar]
     * (null hides it).
     */
    onFabChanged: (NokoBarFab?) -> Unit,
    onExternalImportFinished: (requestId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts holding only Root. Because it is a snapshot list, each push or pop recomposes this
    // function and gives AnimatedContent a new target.
    val stack = remember { mutableStateListOf<SettingsRoute>(SettingsRoute.Root) }
    // stack.last() throws on an empty list, so every path that pops or resets must leave at least
    // one entry in place.
    val current: SettingsRoute = stack.last()

    // The screen that most recently registered a FAB while the stack top. Guards clearing so a
    // sibling rendering one tick apart never wipes the active screen's registration.
    val fabOwnerRoute = remember { mutableStateOf<SettingsRoute?>(null) }
    // Keyed on current, so it reruns after each change of the top entry.
    LaunchedEffect(current) {
        // A dedicated sub-screen shown while the shell hides the bar keeps the existing FAB; any
        // other new top clears a FAB that is still owned. Example: popping from Models to Account
        // with hideBottomBar false and owner Models sends null and resets the owner.
        if (!(current.isDedicatedSubScreen && hideBottomBar) && fabOwnerRoute.value != null) {
            // Navigating away clears a FAB left behind by the previous screen.
            onFabChanged(null)
            fabOwnerRoute.value = null
        }
    }
    // Ownership comes from the stack top at call time, not from the calling screen's route. So any
    // screen reporting a non-null FAB makes the current top the owner.
    fun syncFabOwner(fab: NokoBarFab?) {
        if (fab != null) {
            fabOwnerRoute.value = stack.last()
            onFabChanged(fab)
        } else if (fabOwnerRoute.value == stack.last()) {
            fabOwnerRoute.value = null
            onFabChanged(null)
        }
    }

    // Appending changes current, which reruns the FAB effect and starts the forward animation.
    fun push(route: SettingsRoute) {
        stack += route
        // The bar is hidden for the four dedicated routes and shown for all others, independent of
        // hideBottomBar.
        onBottomBarHidden(route.isDedicatedSubScreen)
    }

    // Wraps the top-level pop with this stack and bar callback, so screens can take ::pop as a
    // plain () -> Unit.
    fun pop() = pop(stack, onBottomBarHidden)

    // Pending internal import, shown to the CharacterImport flow as pendingInternalImport. It is
    // handed to startInternalImport, resetToRoot and consumeCharacterImportRequest, which change
    // it.
    val internalImportRequest = remember { mutableStateOf<CharacterImportRequest?>(null) }
    // Back handler registered by the import flow, paired with its route so system back reaches it
    // only while that route is the stack top.
    val characterImportBackHandler =
        remember { mutableStateOf<Pair<SettingsRoute.CharacterImport, () -> Unit>?>(null) }
    // Back handler registered by the character edit screen, paired with its route. It is set only
    // while that screen is the visible top.
    val characterEditBackHandler =
        remember { mutableStateOf<Pair<SettingsRoute.PersonaEdit, () -> Unit>?>(null) }
    // Lineage for in-flight external promotion: the cross-process request id rides along so the
    // dispatch can be acked by that id once the handoff settles or is abandoned. Set on the
    // effect below.
    val externalPromotionFromId = remember { mutableStateOf<String?>(null) }

    // Last external request id taken up. It stops a re-run with the same id from importing the
    // same bytes twice, and is cleared when the promotion yields nothing to import.
    val externalImportRequestId = remember { mutableStateOf<String?>(null) }
    // Reruns when either key changes. Both the id and the bytes must be non-null, so an id
    // arriving before its bytes waits for the next change.
    LaunchedEffect(characterImportRequestId, characterImportBytes) {
        val requestId = characterImportRequestId ?: return@LaunchedEffect
        val bytes = characterImportBytes ?: return@LaunchedEffect
        // An id already recorded returns early. Example: new bytes arriving under the same
        // still-recorded id are not imported again.
        if (externalImportRequestId.value == requestId) return@LaunchedEffect
        externalImportRequestId.value = requestId
        fun fileBasename(uri: String): String =
            uri.substringAfterLast('#')
                .substringAfterLast('%')
                .trimStart('2', '3')
                .replace("%2F", "/")
                .replace("%3A", ":")
                .substringAfterLast('/')
                .substringBefore('?')
                .ifBlank { "external.png" }
        // The request id is used both to name the file and as the lineage passed to the view
        // model. The lambda receives the resulting promotion.
        viewModel.importExternalCharacter(bytes, fileBasename(requestId), requestId) { promotion ->
            // Fresh source: adopt its request-id lineage so the dispatch can be settled.
            externalPromotionFromId.value = requestId
            // A promotion with a card file URI or a base image value has something to import, so
            // the same bytes go onto the stack as an internal import.
            if (promotion.cardFileUri != null || promotion.baseImageValue != null) {
                startInternalImport(internalImportRequest, onBottomBarHidden, stack, bytes)
            } else {
                // Nothing to promote, so both ids are cleared. The same request id arriving again
                // with bytes is then no longer treated as a duplicate.
                externalImportRequestId.value = null
                externalPromotionFromId.value = null
            }
        }
    }

    // Enabled only above Root, so at Root the back gesture falls through to any outer handler.
    BackHandler(enabled = stack.size > 1) {
        val top = stack.last()
        val editHandler = characterEditBackHandler.value
        val importHandler = characterImportBackHandler.value
        // The edit screen's handler is checked before the import flow's, and each runs only when
        // its stored route equals the current top. Otherwise the stack pops one level.
        when {
            editHandler != null && editHandler.first == top -> editHandler.second()
            importHandler != null && importHandler.first == top -> importHandler.second()
            else -> pop()
        }
    }

    // The Box lets the fresh-install prompt overlay whichever screen is animating.
    Box(modifier = modifier) {
        // While a transition runs, the outgoing and incoming routes compose together. That is why
        // the edit and import screens check whether they are still the top.
        AnimatedContent(
            targetState = current,
            transitionSpec = {
                if (settingsStackTabGroup(initialState) != settingsStackTabGroup(targetState)) {
                    // Moving between tab groups fades over 180 ms instead of sliding.
                    ContentTransform(fadeIn(tween(180)), fadeOut(tween(180)))
                } else if (settingsStackDepth(targetState) > settingsStackDepth(initialState)) {
                    // Within one group, a deeper target slides forward; an equal or shallower
                    // depth falls to the backward slide.
                    settingsStackSlideForward
                } else {
                    settingsStackSlideBack
                }
            },
            label = "settings-snapshot-stack",
        ) { route ->
            Box(Modifier.restoreStus(route).fillMaxSize()) {
                when (route) {
                    SettingsRoute.Root -> SettingsRootScreen(
                        viewModel = viewModel,
                        onPush = { push(it) },
                        onToggleMaleMode = {
                            viewModel.onMaleModeToggled(onMaleModeApplied = ::toggleMaleModeRecreate)
                        },
                        onRootDestinationSelected = { destination ->
                            val target: SettingsRoute = when (destination) {
                                // PERSONAS and CHARACTERS map to the same Personas route with
                                // different types. The chosen target is pushed only after
                                // resetToRoot has run.
                                SettingsRootDestination.ACCOUNT -> SettingsRoute.Account
                                SettingsRootDestination.CHAT_PREFERENCES -> SettingsRoute.ChatPreferences
                                SettingsRootDestination.PERSONAS -> SettingsRoute.Personas(PersonaType.PERSONA)
                                SettingsRootDestination.CHARACTERS -> SettingsRoute.Personas(PersonaType.CHARACTER)
                                SettingsRootDestination.APPEARANCE -> SettingsRoute.Appearance
                                SettingsRootDestination.PRIVACY_APP_LOCK -> SettingsRoute.Polkit
                                SettingsRootDestination.NOKO_LABS -> SettingsRoute.NokoLabs
                                SettingsRootDestination.TREATMENTS -> SettingsRoute.Treatments
                            }
                            resetToRoot(onBottomBarHidden, stack, internalImportRequest)
                            push(target)
                        },
                    )
                    // Opens Provider, Models and RoutingPolicy. Each is a dedicated route, so
                    // pushing it hides the bar.
                    SettingsRoute.Account -> SettingsAccountScreen(
                        viewModel = viewModel,
                        onOpenProvider = { push(SettingsRoute.Provider) },
                        onOpenModels = { push(SettingsRoute.Models) },
                        onOpenRoutingPolicy = { push(SettingsRoute.RoutingPolicy) },
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                    )
                    // Bar requests pass through onBottomBarHiddenFor. With hideBottomBar true, a
                    // request to show still yields hidden. Navigating via the bar first asks the
                    // shell for home, then pops this screen.
                    SettingsRoute.Provider -> SettingsProviderScreen(
                        viewModel = viewModel,
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                        onBottomBarHidden = { hidden ->
                            onBottomBarHidden(
                                onBottomBarHiddenFor(
                                    SettingsRoute.Provider,
                                    hidden,
                                    true,
                                    hideBottomBar,
                                ),
                            )
                        },
                        onBottomBarNavigate = { onHomeRequested(); pop() },
                    )
                    // Same bar handling as Provider. A change to provider models is forwarded
                    // straight to the view model.
                    SettingsRoute.Models -> SettingsModelsScreen(
                        viewModel = viewModel,
                        onBack = ::pop,
                        onProviderModelsChanged = { viewModel.onModelsScreenProviderModelsChanged() },
                        onFabChanged = { fab -> syncFabOwner(fab) },
                        onBottomBarHidden = { hidden ->
                            onBottomBarHidden(
                                onBottomBarHiddenFor(
                                    SettingsRoute.Models,
                                    hidden,
                                    true,
                                    hideBottomBar,
                                ),
                            )
                        },
                        onBottomBarNavigate = { onHomeRequested(); pop() },
                    )
                    // Same bar and home-navigation handling as Provider.
                    SettingsRoute.RoutingPolicy -> SettingsRoutingPolicyScreen(
                        viewModel = viewModel,
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                        onBottomBarHidden = { hidden ->
                            onBottomBarHidden(
                                onBottomBarHiddenFor(
                                    SettingsRoute.RoutingPolicy,
                                    hidden,
                                    true,
                                    hideBottomBar,
                                ),
                            )
                        },
                        onBottomBarNavigate = { onHomeRequested(); pop() },
                    )
                    // A null language from the view model falls back to NokoDefaults.LANGUAGE.
                    // Selecting a language passes toggleMaleModeRecreate as the applied callback.
                    SettingsRoute.ChatPreferences -> SettingsChatPreferencesScreen(
                        viewModel = viewModel,
                        language = viewModel.language.collectAsState().value ?: chat.noko.model.NokoDefaults.LANGUAGE,
                        onLanguageSelected = { viewModel.onLanguageSelected(it, onMaleModeApplied = ::toggleMaleModeRecreate) },
                        onBack = ::pop,
                        onOpenMcp = { push(SettingsRoute.McpHub) },
                    )
                    // Reached from ChatPreferences through onOpenMcp, with the same bar and home
                    // handling as Provider.
                    SettingsRoute.McpHub -> SettingsMcpHubScreen(
                        viewModel = viewModel,
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                        onBottomBarHidden = { hidden ->
                            onBottomBarHidden(
                                onBottomBarHiddenFor(
                                    SettingsRoute.McpHub,
                                    hidden,
                                    true,
                                    hideBottomBar,
                                ),
                            )
                        },
                        onBottomBarNavigate = { onHomeRequested(); pop() },
                    )
                    is SettingsRoute.Personas -> SettingsPersonasScreen(
                        viewModel = viewModel,
                        type = route.type,
                        onOpenPersona = { id -> push(SettingsRoute.PersonaEdit(route.type, id)) },
                        onNewPersona = {
                            // Characters get a fresh id up front; personas are created without one.
                            push(
                                SettingsRoute.PersonaEdit(
                                    route.type,
                                    if (route.type == PersonaType.CHARACTER) Uuid.random().toString() else null,
                                ),
                            )
                        },
                        onBack = ::pop,
                        onImportCharacter = { pushImportIntent() },
                        onFabChanged = { fab -> syncFabOwner(fab) },
                    )
                    is SettingsRoute.PersonaEdit -> {
                        // True only for the stack top. During a transition the outgoing copy
                        // composes with visible false and active false.
                        val visible = current == route
                        SettingsCharacterEditScreen(
                            viewModel = viewModel,
                            personaId = route.personaId,
                            type = route.type,
                            onBack = ::pop,
                            onPickPhoto = onPickPersonaPhoto,
                            onFabChanged = { fab -> syncFabOwner(fab) },
                            active = visible,
                            onExternalBackRequest = { handler ->
                                if (handler == null) {
                                    // Only clear the registration this screen owns.
                                    if (characterEditBackHandler.value?.first == route) {
                                        characterEditBackHandler.value = null
                                    }
                                } else if (visible) {
                                    // A copy that is not the top never registers, so a screen
                                    // animating out cannot take over back handling.
                                    characterEditBackHandler.value = route to handler
                                }
                            },
                        )
                    }
                    // The male mode, e-ink and people-colour changes all pass
                    // toggleMaleModeRecreate as their applied callback. Font and export actions go
                    // to the caller's lambdas.
                    SettingsRoute.Appearance -> SettingsAppearanceScreen(
                        viewModel = viewModel,
                        language = viewModel.language.collectAsState().value ?: chat.noko.model.NokoDefaults.LANGUAGE,
                        femaleEinkEnabled = viewModel.einkEnabledFlow.collectAsState().value,
                        onPickPhoto = onPickPhoto,
                        onPickPhotoFile = onPickPhotoFile,
                        onPickPhotoCamera = onPickPhotoCamera,
                        onRestorePhoto = { viewModel.onRestorePhotoTapped() },
                        onPhotoBlurChanged = { viewModel.setPhotoBlur(it) },
                        onPaletteSelected = { viewModel.setPerformancePalette(it) },
                        onCustomColorChanged = { viewModel.setCustomColor(it) },
                        onMaleModeToggled = { viewModel.onMaleModeToggled(onMaleModeApplied = ::toggleMaleModeRecreate) },
                        onFemaleEinkToggled = { viewModel.onFemaleEinkToggled(onFemaleEinkApplied = ::toggleMaleModeRecreate) },
                        onPeopleColorsChanged = { viewModel.setPeopleColors(it, onEinkApplied = ::toggleMaleModeRecreate) },
                        onExport = onExport,
                        onImportSkinBytes = { bytes -> viewModel.importSkinBundle(bytes) },
                        onFontFileImported = onFontFileImported,
                        onFontsFolderOpened = onFontsFolderOpened,
                        onFontDelete = onFontDelete,
                        onUseSystemFont = { viewModel.clearAppFont() },
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                        onOpenVoice = { push(SettingsRoute.Voice) },
                    )
                    // The voice values are collected here from view model flows and passed down as
                    // plain values.
                    SettingsRoute.Voice -> SettingsVoiceScreen(
                        viewModel = viewModel,
                        maleModeDraft = viewModel.maleModeDraft.collectAsState().value,
                        maleModeVoiceSttModel = viewModel.maleModeVoiceSttModel.collectAsState().value,
                        maleModeVoiceQuirkyEnabled = viewModel.maleModeVoiceQuirkyEnabled
                            .collectAsState()
                            .value,
                        strictOfflineEnabled = viewModel.strictOfflineEnabled.collectAsState().value,
                        onPickVoiceAudio = onPickVoiceAudio,
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                    )
                    // Polkit and NokoLabs forward FABs through the shared ownership check.
                    SettingsRoute.Polkit -> SettingsPolkitScreen(
                        viewModel = viewModel,
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                    )
                    SettingsRoute.NokoLabs -> SettingsNokoLabsScreen(
                        viewModel = viewModel,
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                    )
                    // Treatments passes no FAB callback. A FAB left by the previous top is cleared
                    // only by the route effect above.
                    SettingsRoute.Treatments -> SettingsTreatmentsScreen(
                        viewModel = viewModel,
                        onBack = ::pop,
                    )
                    // Imported bytes start an internal import on the stack. Export and import
                    // messages go to the view model toast.
                    SettingsRoute.Explore -> ExploreBrowseScreen(
                        onExportSuccess = { msg ->
                            viewModel.showImportToast(msg)
                        },
                        onCardTap = { id ->
                            push(SettingsRoute.ExploreDetail(id))
                        },
                        onImportBytes = { bytes ->
                            startInternalImport(internalImportRequest, onBottomBarHidden, stack, bytes)
                        },
                        onImportBytesError = { msg ->
                            viewModel.showImportToast(msg)
                        },
                        language = viewModel.language.collectAsState().value ?: chat.noko.model.NokoDefaults.LANGUAGE,
                        onBack = ::pop,
                        onFabChanged = { fab -> syncFabOwner(fab) },
                    )
                    is SettingsRoute.ExploreDetail -> ExploreDetailScreen(
                        cardId = route.id,
                        viewModel = viewModel,
                        language = viewModel.language.collectAsState().value ?: chat.noko.model.NokoDefaults.LANGUAGE,
                        onCharacterSelected = { id ->
                            push(
                                SettingsRoute.PersonaEdit(
                                    type = PersonaType.CHARACTER,
                                    personaId = id,
                                ),
                            )
                        },
                        onImportFailure = { msg ->
                            viewModel.showImportToast(msg)
                        },
                        onBack = ::pop,
                    )
                    is SettingsRoute.CharacterImport -> SettingsCharacterImportFlow(
                        viewModel = viewModel,
                        pendingInternalImport = internalImportRequest.value,
                        onRequestImport = { bytes ->
                            startInternalImport(internalImportRequest, onBottomBarHidden, stack, bytes)
                        },
                        fileError = null,
                        onPush = { pushImportIntent() },
                        onCharacterCreated = { personaId ->
                            push(SettingsRoute.PersonaEdit(
                                type = PersonaType.CHARACTER,
                                personaId = personaId,
                            ))
                        },
                        onClose = {
                            if (acknowledgeImport(
                                    onExternalImportFinished,
                                    externalImportRequestId.value,
                                    externalImportRequestId.value != null,
                                    internalImportRequest,
                                    externalPromotionFromId,
                                    CharacterImportExitPath.SCREEN,
                                    SettingsRoute.CharacterImport,
                                ) == CharacterImportAcknowledgeDecision.POP
                            ) {
                                // Pops only when acknowledgeImport returns POP. Any other decision
                                // leaves the stack as it is.
                                pop()
                            }
                        },
                        onConsumeInternalImport = { id ->
                            consumeCharacterImportRequest(internalImportRequest, id)
                        },
                        onBackHandlerChanged = { handler ->
                            if (handler == null) {
                                // Only clear the registration this screen owns.
                                if (characterImportBackHandler.value?.first == route) {
                                    characterImportBackHandler.value = null
                                }
                            } else {
                                // Unlike the edit screen, registration here has no visibility
                                // check. The BackHandler still invokes it only while this route is
                                // the top.
                                characterImportBackHandler.value = route to handler
                            }
                        },
                        onScreenBack = {
                            // Pop only if this import screen is still the top of the stack.
                            if (acknowledgeImport(
                                    onExternalImportFinished,
                                    externalImportRequestId.value,
                                    externalImportRequestId.value != null,
                                    internalImportRequest,
                                    externalPromotionFromId,
                                    CharacterImportExitPath.SCREEN,
                                    route,
                                ) == CharacterImportAcknowledgeDecision.POP &&
                                stack.lastOrNull() == route
                            ) {
                                // The extra top check stops a late back callback from popping a
                                // different screen that is now on top.
                                pop()
                            }
                        },
                        onFabChanged = { fab ->
                            syncFabOwner(fab)
                        },
                    )
                }
            }
        }

        // Collected outside AnimatedContent, so the prompt persists across route changes. It is
        // drawn after the stack, so it sits above the screens.
        if (viewModel.freshInstallPromptVisible.collectAsState().value) {
            FreshInstallPrompt(
                onUseCurrent = { viewModel.onFreshInstallUseCurrent() },
                onTransfer = { viewModel.onFreshInstallTransfer() },
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}
