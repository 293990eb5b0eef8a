package chat.noko.ui.screens.explore

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import chat.noko.core.ChatStorage
import chat.noko.core.SettingsManager
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.ExploreApiException
import chat.noko.core.auth.authErrorText
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.explore.pickAffinityCharacters
import chat.noko.core.platform.NokoConfig
import chat.noko.model.ExploreCard
import chat.noko.model.ExploreCardSummary
import chat.noko.model.ExploreSort
import chat.noko.model.NokoJson
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.explore_submit_cleanup_failed
import chat.noko.shared.resources.explore_submit_local_copy_failed
import chat.noko.shared.resources.explore_submit_success
import chat.noko.shared.resources.tab_explore
import chat.noko.shared.resources.tour_done
import chat.noko.shared.resources.tour_explore_body
import chat.noko.shared.resources.tour_explore_title
import chat.noko.shared.resources.tour_next
import chat.noko.shared.resources.tour_skip
import chat.noko.shared.resources.tour_start_body
import chat.noko.shared.resources.tour_start_title
import chat.noko.shared.resources.tour_welcome_body
import chat.noko.shared.resources.tour_welcome_title
import chat.noko.ui.components.GuideTourOverlay
import chat.noko.ui.components.LocalBackLabel
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.LocalPaneVisible
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.PaneFocusRelease
import chat.noko.ui.components.TourStep
import chat.noko.ui.motion.NokoMotionSpeed
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.exploreBrowse
import chat.noko.ui.motion.exploreDestination
import chat.noko.ui.motion.fadeIn
import chat.noko.ui.motion.fadeOut
import chat.noko.ui.motion.sharedElementBounds

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Delay before a like toggle is synced to the server, so quick repeated toggles
 * settle on the net state instead of sending one request per tap.
 */
private const val LIKE_SYNC_GRACE_MS = 600L

/**
 * Maximum number of parsed cards kept in the detail card cache; the oldest inserted
 * entries are evicted first.
 */
private const val EXPLORE_CARD_CACHE_MAX = 64

/**
 * Resolve [id] to a parsed [ExploreCard], consulting the [cache] first. Only a *miss*
 * invokes [load], and its result is then stored in the cache.
 */
suspend fun loadExploreCard(
    id: String,
    cache: MutableMap<String, ExploreCard>?,
    load: suspend () -> ExploreCard,
): ExploreCard {
    cache?.get(id)?.let { return it }
    val card = load()
    // If the coroutine was cancelled while load() ran, this throws before the card is cached or
    // returned, so a cancelled caller never adds to the cache.
    currentCoroutineContext().ensureActive()
    if (cache != null) {
        cache[id] = card
        // Only the key just inserted can push the size past the limit, so this loop usually
        // removes a single entry. With 64 cached cards, loading a 65th evicts the first key in
        // iteration order.
        while (cache.size > EXPLORE_CARD_CACHE_MAX) {
            // Insertion-ordered map → iteration starts at the least-recently-loaded key.
            cache.remove(cache.keys.first())
        }
    }
    return card
}

// Loads the popular row and up to two rows related to the user's recent and saved
// characters. Best-effort: failures only leave rows out and are logged in debug builds.
internal suspend fun loadSections(listState: ExploreListState) {
    // Without a token nothing is loaded, and popularRow stays null.
    val token = runCatching { AuthManager.ensureFreshAccess() }.getOrNull() ?: return
    runCatching {
        listState.popularRow = listState.api.list(token, ExploreSort.Popular, limit = 10).cards
    }.onFailure {
        if (NokoConfig.isDebug) println("explore popular row load failed: $it")
    }
    runCatching {
        val picks = pickAffinityCharacters(
            ChatStorage.recentChats.value,
            SettingsManager.getEntries(PersonaType.CHARACTER),
            4,
        )
        val rows = mutableListOf<RelatedRowData>()
        for (pick in picks) {
            // Up to four candidates are picked so that characters with no related cards, or
            // with a 404, can be skipped. The loop stops once two non-empty rows are
            // collected.
            if (rows.size == 2) break
            val cards = runCatching { listState.api.related(token, pick.id) }
                .onFailure {
                    // A 404 only means the character isn't in the catalog.
                    val notInCatalog = (it as? ExploreApiException)?.status == 404
                    if (!notInCatalog && NokoConfig.isDebug) {
                        println("explore related row for ${pick.id} failed: $it")
                    }
                }
                .getOrDefault(emptyList())
            if (cards.isNotEmpty()) {
                rows.add(RelatedRowData(pick.id, pick.name, cards))
            }
        }
        // The rows are assigned once after the loop, so the list never shows a partly built
        // set of related rows.
        listState.relatedRows = rows
    }.onFailure {
        if (NokoConfig.isDebug) println("explore related rows load failed: $it")
    }
}

/** Opens [card]'s detail screen, dismissing any snackbar of the destination being left. */
internal fun openCard(
    snackbarHostState: SnackbarHostState,
    destState: MutableState<ExploreDest>,
    card: ExploreCardSummary,
    origin: String,
) {
    snackbarHostState.currentSnackbarData?.dismiss()
    destState.value = ExploreDest.Detail(card, origin)
}

/**
 * Corner shape that clips the shared hero element while it moves between the list and
 * the detail screen.
 */
val ExploreHeroShape = RoundedCornerShape(14.dp)

private val exploreDestJson = NokoJson
/**
 * Every ExploreDest must be serializable with NokoJson for state saving to work. Detail's preview
 * is not saved, so a restored Detail has only its id and origin.
 */
private val exploreDestSaver = Saver<ExploreDest, String>(
    save = { exploreDestJson.encodeToString(ExploreDest.serializer(), it) },
    restore = { exploreDestJson.decodeFromString(ExploreDest.serializer(), it) },
)

/**
 * The Explore tab's inner navigation host: list, card detail, tag filter and submit screens,
 * cross-faded via [exploreDestination]. Shared-element transitions between list and detail
 * are skipped when Reduce Motion is on.
 */
@Composable
fun ExploreTab(
    onStartChat: (String) -> Unit = {},
    // Receives the list screen's bar FAB, or null while another destination is shown or the pane is hidden.
    onBarFab: ((NokoBarFab?) -> Unit)? = null,
    pendingCardId: String? = null,
    onPendingCardConsumed: () -> Unit = {},
) {
    // Saved in its serialized form so the current destination survives recreation.
    val destState = rememberSaveable(stateSaver = exploreDestSaver) { mutableStateOf<ExploreDest>(ExploreDest.List) }
    var dest by destState
    val paneVisible by rememberUpdatedState(LocalPaneVisible.current)
    // Kept with remember and not saved, so list state survives destination switches but not
    // recreation, unlike dest.
    val listState = remember { ExploreListState(ExploreApi.shared()) }
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(initial = false)
    // Bumped to re-run the taxonomy fetch below (Retry, or opening the filter before it loaded).
    var taxonomyLoadKey by remember { mutableIntStateOf(0) }
    var taxonomyError by remember { mutableStateOf<String?>(null) }

    // Consume a deep-linked card id by opening its detail screen.
    LaunchedEffect(pendingCardId) {
        if (pendingCardId != null) {
            dest = ExploreDest.Detail(pendingCardId, "deeplink")
            onPendingCardConsumed()
        }
    }

    // Fetch the tag taxonomy unless it is already loaded; failures surface as a filter-screen error.
    LaunchedEffect(taxonomyLoadKey) {
        // Bumping taxonomyLoadKey after a successful load does nothing, because the check stops a
        // second fetch. Only a missing taxonomy is fetched again.
        if (listState.taxonomy != null) return@LaunchedEffect
        taxonomyError = null
        try {
            val token = AuthManager.ensureFreshAccess()
                ?: throw IllegalStateException("signed out")
            listState.taxonomy = listState.api.tags(token).categories
        } catch (t: Throwable) {
            taxonomyError = authErrorText(t)
        }
    }

    // Recomputed only when the taxonomy reference changes, which happens after it is first
    // fetched.
    val tagLabels = remember(listState.taxonomy) { tagLabelMap(listState.taxonomy) }

    // Fetch the liked card ids once signed in, unless they are already loaded.
    val authState by AuthManager.state.collectAsState()
    // The key is the Boolean and not the state itself, so the effect restarts only when sign-in
    // status flips, not on every AuthState change.
    LaunchedEffect(authState is AuthState.SignedIn) {
        if (authState !is AuthState.SignedIn || listState.likedIds != null) return@LaunchedEffect
        runCatching {
            val token = AuthManager.ensureFreshAccess() ?: return@runCatching
            listState.likedIds = listState.api.likedIds(token)
        }
        // Best-effort: a failed fetch leaves likedIds null.
    }

    // Load the personalized rows once, unless they are already loaded.
    LaunchedEffect(Unit) {
        // popularRow also stays null after a failed or signed-out load, so the next time this tab
        // enters composition it tries again.
        if (listState.popularRow == null) {
            loadSections(listState)
        }
    }

    val likeScope = rememberCoroutineScope()
    val browseScope = rememberCoroutineScope()
    val motion = LocalNokoMotion.current
    val browseMotion = motion.exploreBrowse()
    // A non-default sort or a non-blank search keeps the back handler enabled on the list, so Back
    // resets browsing before it leaves the tab.
    val browseDeviated = listState.sort != ExploreSort.Recent || listState.searchQuery.isNotBlank()

    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarScope = rememberCoroutineScope()
    // Localized toast copy resolved here so the submit outcome handler needs no composable context.
    val submitSuccessMsg = stringResource(Res.string.explore_submit_success)
    val submitLocalCopyFailedMsg = stringResource(Res.string.explore_submit_local_copy_failed)
    val submitCleanupFailedMsg = stringResource(Res.string.explore_submit_cleanup_failed)

    // Flips the heart locally at once; the server sync is debounced and only sent when the
    // settled state differs from the last known server state.
    fun toggleLike(cardId: String) {
        val current = listState.likedIds ?: emptySet()
        val wasLiked = cardId in current
        // Records the server-side state only on the first toggle since the last successful sync.
        // Later taps keep that baseline, so the debounced job compares against what the server
        // last had and not against an intermediate local flip.
        listState.likeServerState.getOrPut(cardId) { wasLiked }
        listState.likedIds = if (wasLiked) current - cardId else current + cardId
        // Only the latest toggle per card may sync. Cancelling the pending job restarts the grace
        // period, so a burst of taps sends at most one request, 600 ms after the last tap.
        listState.likeSyncJobs.remove(cardId)?.cancel()
        listState.likeSyncJobs[cardId] = likeScope.launch {
            delay(LIKE_SYNC_GRACE_MS)
            val desired = (listState.likedIds ?: emptySet()).contains(cardId)
            // The net state matches the server, so no request is sent. For example, a liked card
            // tapped twice ends liked again, matching the recorded true, and nothing is sent.
            if (desired == listState.likeServerState[cardId]) return@launch
            // Once the grace period has passed, the token refresh and request run to completion
            // even if likeScope is cancelled meanwhile.
            // On failure the heart rolls back to the last state the server confirmed.
            withContext(NonCancellable) {
                chat.noko.ui.screens.explore.toggleLike(desired, listState, cardId)
            }
        }
    }

    // Selects [slug], replacing any other selected tag of the same category.
    fun selectTag(slug: String) {
        val category = listState.taxonomy?.firstOrNull { c -> c.tags.any { it.id == slug } }
        listState.selectedTags = if (category != null) {
            // Minus is applied before plus, so the whole category is cleared and then slug is
            // added. Example: category tags {a, b}, selected {a, x}, selecting b gives {x, b}.
            listState.selectedTags - category.tags.map { it.id }.toSet() + slug
        } else {
            // If the taxonomy is not loaded or the slug is in no category, the tag is added
            // without displacing any other.
            listState.selectedTags + slug
        }
    }

    fun navigate(target: ExploreDest) {
        // Any visible snackbar belongs to the destination being left and is dismissed.
        snackbarHostState.currentSnackbarData?.dismiss()
        dest = target
    }

    val openCard: (ExploreCardSummary, String) -> Unit = remember { OpenCardAction(snackbarHostState, destState) }

    // Publish the FAB only while the list is the destination and the pane is visible; null otherwise.
    var listBarFab by remember { mutableStateOf<NokoBarFab?>(null) }
    LaunchedEffect(dest, listBarFab, paneVisible) {
        // The effect runs again whenever the destination, the list's FAB or pane visibility
        // changes, so the host never keeps a stale FAB.
        onBarFab?.invoke(if (dest == ExploreDest.List && paneVisible) listBarFab else null)
    }

    // Back returns to the list; on the list it first resets a deviated browse state (sort / search).
    PaneBackHandler(
        enabled = dest != ExploreDest.List || browseDeviated,
        onBack = {
            if (dest != ExploreDest.List) {
                navigate(ExploreDest.List)
            } else {
                // The sort and search reset goes through browseSwap so that it uses the same
                // browse animation as other list changes.
                listState.browseSwap(browseScope, browseMotion) {
                    listState.sort = ExploreSort.Recent
                    listState.searchQuery = ""
                }
            }
        },
    )

    Box(modifier = Modifier) {
        SharedTransitionLayout(modifier = Modifier.fillMaxSize()) {
            AnimatedContent(
                targetState = dest,
                transitionSpec = {
                    val involvesSubmit =
                        targetState == ExploreDest.Submit || initialState == ExploreDest.Submit
                    motion.exploreDestination(involvesSubmit)
                },
                label = "explore-tab-nav",
            ) { current ->
                // Each side of the cross-fade counts as visible only while the pane is visible
                // and it is the current destination.
                CompositionLocalProvider(
                    LocalPaneVisible provides (paneVisible && current == dest),
                    LocalBackLabel provides stringResource(Res.string.tab_explore),
                ) {
                    PaneFocusRelease()
                    when (current) {
                        ExploreDest.List -> {
                            ExploreScreen(
                                state = listState,
                                tagLabels = tagLabels,
                                onCard = openCard,
                                onOpenFilter = {
                                    // The filter needs the taxonomy; retry its fetch if it isn't loaded.
                                    if (listState.taxonomy == null) taxonomyLoadKey++
                                    navigate(ExploreDest.Filter)
                                },
                                onSubmit = {
                                    navigate(ExploreDest.Submit)
                                },
                                onSelectTag = { slug ->
                                    if (slug in listState.selectedTags) {
                                        // Tapping a selected tag removes only that tag. Other tags
                                        // from its category are not brought back.
                                        listState.selectedTags = listState.selectedTags - slug
                                    } else {
                                        selectTag(slug)
                                    }
                                },
                                onRefresh = { reloadSections(listState) },
                                sharedScope = if (reduceMotion) null else this@SharedTransitionLayout,
                                animatedScope = if (reduceMotion) null else this@AnimatedContent,
                                onBarFab = onBarFab?.let { _ -> { fab: NokoBarFab? -> listBarFab = fab } },
                            )
                        }

                        is ExploreDest.Detail -> {
                            val detailId = current.id
                            val detailOrigin = current.origin
                            ExploreDetailScreen(
                                id = detailId,
                                onBack = {
                                    navigate(ExploreDest.List)
                                },
                                origin = detailOrigin,
                                tagLabels = tagLabels,
                                cardCache = listState.cardCache,
                                previewCard = current.preview,
                                onStartChat = onStartChat,
                                onTapTag = { slug ->
                                    selectTag(slug)
                                    navigate(ExploreDest.List)
                                },
                                liked = listState.likedIds?.contains(detailId),
                                likedIds = listState.likedIds ?: emptySet(),
                                onToggleLike = { toggleLike(current.id) },
                                onOpenCard = openCard,
                                sharedScope = if (reduceMotion) null else this@SharedTransitionLayout,
                                animatedScope = if (reduceMotion) null else this@AnimatedContent,
                            )
                        }

                        ExploreDest.Filter -> {
                            ExploreFilterScreen(
                                taxonomy = listState.taxonomy,
                                taxonomyError = taxonomyError,
                                onRetryTaxonomy = { taxonomyLoadKey++ },
                                selected = listState.selectedTags,
                                onSelectionChange = { listState.selectedTags = it },
                                onBack = { navigate(ExploreDest.List) },
                            )
                        }

                        ExploreDest.Submit -> {
                            // After a submit, return to the list and report the outcome in a snackbar.
                            ExploreSubmitScreen(
                                onBack = { navigate(ExploreDest.List) },
                                onSubmitted = { outcome ->
                                    navigate(ExploreDest.List)
                                    snackbarScope.launch {
                                        // The snackbar runs in snackbarScope, which belongs to
                                        // this tab, so it outlives the Submit destination that
                                        // triggered it.
                                        showSubmitSnackbar(
                                            snackbarHostState,
                                            submitSuccessMsg,
                                            outcome,
                                            submitLocalCopyFailedMsg,
                                            submitCleanupFailedMsg,
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }

        // Bottom-anchored above the tab bar; on the detail screen lifted further so toasts
        // don't sit under its bottom bar.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(
                    bottom = LocalNokoBottomBarInset.current +
                        if (dest is ExploreDest.Detail) 96.dp else 0.dp,
                ),
        )

        // First-run guide tour — shown over the explore list while it is still pending.
        val tourPending by SettingsManager.tourExplorePending.collectAsState(initial = false)
        // The tour is shown only on the list, and it appears again if the user comes back to the
        // list while the tour is still pending.
        if (tourPending && dest == ExploreDest.List) {
            val tourScope = rememberCoroutineScope()
            val steps = listOf(
                TourStep(targetId = null, title = stringResource(Res.string.tour_welcome_title), body = stringResource(Res.string.tour_welcome_body)),
                TourStep(targetId = "explore_filters", title = stringResource(Res.string.tour_explore_title), body = stringResource(Res.string.tour_explore_body)),
                TourStep(targetId = null, title = stringResource(Res.string.tour_start_title), body = stringResource(Res.string.tour_start_body)),
            )
            GuideTourOverlay(
                steps = steps,
                nextLabel = stringResource(Res.string.tour_next),
                doneLabel = stringResource(Res.string.tour_done),
                skipLabel = stringResource(Res.string.tour_skip),
                onFinish = { completed -> tourScope.launch { clearPendingTours(completed) } },
            )
        }
    }
}

/**
 * Render a detail-screen overlay into the shared-transition overlay layer and fade it in and
 * out with its destination. No-op unless both scopes are provided.
 */
@Composable
fun Modifier.exploreOverlayUi(
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
): Modifier {
    // Without both scopes, for example with Reduce Motion on, the overlay renders in place with no
    // fade.
    if (sharedScope == null || animatedScope == null) return this
    val hoist = with(sharedScope) {
        Modifier.renderInSharedTransitionScopeOverlay(zIndexInOverlay = 1f)
    }
    val motion = LocalNokoMotion.current
    val lingerFade = with(animatedScope) {
        Modifier.animateEnterExit(
            enter = motion.fadeIn(NokoMotionSpeed.SLOW),
            exit = motion.fadeOut(NokoMotionSpeed.SLOW),
        )
    }
    return this
        .then(hoist)
        .then(lingerFade)
}

/**
 * Tag this element as a shared element under [key], so matching keys on the list and
 * detail destinations morph into each other, clipped to [ExploreHeroShape].
 * No-op unless both scopes are provided.
 */
@Composable
fun Modifier.exploreSharedElement(
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
    key: String,
): Modifier {
    // Without both scopes no shared element is registered, so list and detail simply cross-fade.
    if (sharedScope == null || animatedScope == null) return this
    val motion = LocalNokoMotion.current
    return with(sharedScope) {
        this@exploreSharedElement.sharedElement(
            rememberSharedContentState(key),
            animatedScope,
            boundsTransform = motion.sharedElementBounds(),
            clipInOverlayDuringTransition = OverlayClip(ExploreHeroShape),
        )
    }
}
