/*
 * Renders the Explore list and drives its pager. The raw search text goes through a debounce into
 * `debouncedQuery`. An effect keyed on sort, tags and that query pushes the filter to the pager
 * and asks for the first page when the list is empty. A derived "near end" flag feeds
 * `PagerLoadTrigger`, which requests further pages. The grid combines a header, the personal rows
 * (shown only on the plain Recent view), the pager's cards and a status footer, and cards from
 * hidden creators are dropped everywhere. The submit action is published to a host bar FAB when a
 * publisher is given; otherwise the screen draws its own.
 */
package chat.noko.ui.screens.explore

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import chat.noko.core.SettingsManager
import chat.noko.model.ExploreCardSummary
import chat.noko.model.ExploreSort
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.explore_empty
import chat.noko.shared.resources.explore_filter_title
import chat.noko.shared.resources.explore_popular_title
import chat.noko.shared.resources.explore_related_title
import chat.noko.shared.resources.explore_search_hint
import chat.noko.shared.resources.explore_sort_popular
import chat.noko.shared.resources.explore_sort_recent
import chat.noko.shared.resources.explore_sort_top
import chat.noko.shared.resources.explore_submit_title
import chat.noko.ui.components.NokoBarFab
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.exploreBrowse

import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** Cards left below the last visible one when the next page is requested. */
private const val PAGE_PREFETCH_DISTANCE = 6

/**
 * The Explore list: search, sort, quick tags, the Popular and related rows, and the paged grid of
 * cards. Cards of hidden creators are left out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExploreScreen(
    state: ExploreListState,
    tagLabels: Map<String, String>,
    onCard: (ExploreCardSummary, String) -> Unit,
    onOpenFilter: () -> Unit,
    onSubmit: () -> Unit,
    onSelectTag: (String) -> Unit,
    onRefresh: suspend () -> Unit,
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
    onBarFab: ((NokoBarFab?) -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // Motion specs for the sort-change transition; they are passed to `browseSwap` in the header.
    val browseSpecs = LocalNokoMotion.current.exploreBrowse()
    val pager = state.pager

    // The typed query reaches the pager after the debounce.
    val debouncedQuery = remember { mutableStateOf(state.searchQuery) }
    // `LaunchedEffect` cancels the previous run on every change to `searchQuery`, so a wait
    // started for an earlier keystroke is dropped and only the latest text can reach
    // `debouncedQuery`.
    LaunchedEffect(state.searchQuery) { SearchQueryDebounce(debouncedQuery)(state.searchQuery) }
    // Keyed on the debounced query, not the raw text, so typing does not refilter the pager on
    // every keystroke.
    LaunchedEffect(state.sort, state.selectedTags, debouncedQuery.value) {
        pager.setFilter(state.sort, state.selectedTags, debouncedQuery.value)
        // The first page is requested only when the pager holds no cards after the filter is set.
        if (pager.cards.isEmpty()) pager.loadNext()
    }
    // The next page is requested when the grid nears its end.
    val nearEnd by remember {
        // `derivedStateOf` notifies readers only when the boolean flips, not on every scroll
        // frame.
        derivedStateOf {
            val info = state.gridState.layoutInfo
            // With no visible items the index is -1, which keeps the flag false.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // The count covers every grid item: header, personal rows, cards and footer. For
            // example, with 40 items, the flag turns true once index 34 (40 − 6) is visible. An
            // empty grid never triggers.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - PAGE_PREFETCH_DISTANCE
        }
    }
    // Keyed on the pager instance, so a new pager gets its own trigger and collection.
    LaunchedEffect(pager) {
        val trigger = PagerLoadTrigger(pager)
        // The card count is paired in so that a new page arriving while the grid is still near its
        // end changes the emitted value and calls the trigger again; the collector itself ignores
        // the count.
        snapshotFlow { nearEnd to pager.cards.size }.collect { (near, _) -> trigger(near) }
    }

    val submitLabel = stringResource(Res.string.explore_submit_title)
    if (onBarFab != null) {
        // Keyed on the label only: the host rebuilds its callbacks on every recomposition.
        val publish by rememberUpdatedState(onBarFab)
        val submit by rememberUpdatedState(onSubmit)
        // Reruns only when the label text changes, for example after a language change, which
        // republishes the FAB with the new label.
        DisposableEffect(submitLabel) {
            publish(NokoBarFab(Icons.Filled.Add, submitLabel, { submit() }))
            // Returned as this effect's dispose result, so it runs when the label changes or the
            // screen leaves composition, and it is given `publish` to update the host.
            BarFabDisposable { publish(it) }
        }
    }

    // Maps creator ids to entries; only the keys are checked. Until the settings flow emits,
    // nothing is hidden.
    val hidden by SettingsManager.hiddenCreators.collectAsState(initial = emptyMap())
    // Recomputed only when the pager's list or the hidden map changes.
    val cards = remember(pager.cards, hidden) { pager.cards.filter { it.creatorId !in hidden } }
    val likedIds = state.likedIds.orEmpty()
    // The personal rows show only on the plain browse view.
    val plainBrowse = state.sort == ExploreSort.Recent && state.selectedTags.isEmpty() && state.searchQuery.isBlank()
    var refreshing by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // The host's refresh runs first, then the pager restarts from the first page.
                    refreshing = true
                    try {
                        onRefresh()
                        pager.reset()
                        pager.loadNext()
                    } finally {
                        // Cleared in `finally`, so the indicator stops even when a step throws or
                        // the coroutine is cancelled.
                        refreshing = false
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 160.dp),
                state = state.gridState,
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // The fixed keys "header", "popular", "related-…" and "footer" share one key space
                // with the card ids; lazy grid keys must be unique.
                item(span = { GridItemSpan(maxLineSpan) }, key = "header") {
                    ExploreListHeader(
                        state = state,
                        tagLabels = tagLabels,
                        onOpenFilter = onOpenFilter,
                        onSelectTag = onSelectTag,
                        onSort = { sort -> state.browseSwap(scope, browseSpecs) { state.sort = sort } },
                    )
                }
                if (plainBrowse) {
                    // The row is filtered for hidden creators first and dropped when that leaves
                    // it empty.
                    state.popularRow?.filter { it.creatorId !in hidden }?.takeIf { it.isNotEmpty() }?.let { row ->
                        item(span = { GridItemSpan(maxLineSpan) }, key = "popular") {
                            CardRow(stringResource(Res.string.explore_popular_title), row, "popular", likedIds, onCard, sharedScope, animatedScope)
                        }
                    }
                    // The anchor id goes into both the item key and the origin, so the same card
                    // in two rows has distinct hero keys.
                    state.relatedRows.orEmpty().forEach { related ->
                        val row = related.cards.filter { it.creatorId !in hidden }
                        if (row.isNotEmpty()) {
                            item(span = { GridItemSpan(maxLineSpan) }, key = "related-${related.anchorId}") {
                                CardRow(
                                    stringResource(Res.string.explore_related_title, related.anchorName),
                                    row, "related-${related.anchorId}", likedIds, onCard, sharedScope, animatedScope,
                                )
                            }
                        }
                    }
                }
                // Keyed by card id, so a repeated id in the pager's list would break the grid's
                // key uniqueness.
                items(cards, key = { it.id }) { card ->
                    ExploreCardTile(
                        card = card,
                        origin = "grid",
                        liked = card.id in likedIds,
                        onClick = { onCard(card, "grid") },
                        sharedScope = sharedScope,
                        animatedScope = animatedScope,
                        modifier = Modifier.graphicsLayer {
                            // Read inside the `graphicsLayer` block, so the animation updates the
                            // layer without recomposing the tiles.
                            alpha = state.browseMotion.fade.value
                            // Maps `pop` from 0 to 1 onto a scale of 0.96 to 1.0; for example,
                            // `pop` = 0.5 gives 0.98.
                            val s = 0.96f + 0.04f * state.browseMotion.pop.value
                            scaleX = s
                            scaleY = s
                        },
                    )
                }
                // Shows one status at a time: loading takes priority over an error, and the empty
                // text appears only after the last page with no visible card. That includes the
                // case where every loaded card belongs to a hidden creator. Otherwise the box
                // stays blank.
                item(span = { GridItemSpan(maxLineSpan) }, key = "footer") {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        val error = pager.error
                        when {
                            pager.loading -> CircularProgressIndicator()
                            // Retry asks the pager for the next page directly, without resetting
                            // it.
                            error != null -> NokoErrorRetry(error, { scope.launch { pager.loadNext() } })
                            pager.endReached && cards.isEmpty() -> Text(
                                stringResource(Res.string.explore_empty),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        // Without a host bar FAB the screen shows its own submit button.
        if (onBarFab == null) {
            FloatingActionButton(
                onClick = onSubmit,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) {
                Icon(Icons.Filled.Add, contentDescription = submitLabel)
            }
        }
    }
}

/** Search field, sort choice, filter button and the quick tag chips. */
@Composable
private fun ExploreListHeader(
    state: ExploreListState,
    tagLabels: Map<String, String>,
    onOpenFilter: () -> Unit,
    onSelectTag: (String) -> Unit,
    onSort: (ExploreSort) -> Unit,
) {
    // Writes go straight into the list state; sort changes go through the `onSort` callback.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = { state.searchQuery = it },
                placeholder = { Text(stringResource(Res.string.explore_search_hint)) },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onOpenFilter) {
                Icon(Icons.Filled.FilterList, contentDescription = stringResource(Res.string.explore_filter_title))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every `ExploreSort` entry needs a label here, because `getValue` throws for a
            // missing key.
            val labels = mapOf(
                ExploreSort.Recent to stringResource(Res.string.explore_sort_recent),
                ExploreSort.Popular to stringResource(Res.string.explore_sort_popular),
                ExploreSort.Top to stringResource(Res.string.explore_sort_top),
            )
            ExploreSort.entries.forEach { sort ->
                FilterChip(
                    selected = state.sort == sort,
                    onClick = { if (state.sort != sort) onSort(sort) },
                    label = { Text(labels.getValue(sort)) },
                )
            }
        }
        // Selected tags first, then the rest of the taxonomy, as one row of toggles.
        val quickTags = remember(state.taxonomy, state.selectedTags, tagLabels) {
            // Tags from all taxonomy groups in one list; a null taxonomy gives none.
            val all = state.taxonomy.orEmpty().flatMap { it.tags }
            val selected = state.selectedTags.map { id -> all.firstOrNull { it.id == id } ?: chat.noko.model.ExploreTag(id, exploreTagLabel(id, tagLabels)) }
            (selected + all.filter { it.id !in state.selectedTags }).distinctBy { it.id }
        }
        if (quickTags.isNotEmpty()) {
            // The item content, keys and content types are built from the same `quickTags` list,
            // so indexes line up across all three.
            val item = QuickTagRowItem(quickTags, state.selectedTags, onSelectTag)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = quickTags.size,
                    key = QuickTagRowKey({ it.id }, quickTags),
                    contentType = QuickTagRowContentType(QuickTagRowNoKey, quickTags),
                ) { index -> item(this, index) }
            }
        }
    }
}

/** A titled horizontal row of cards. */
@Composable
private fun CardRow(
    title: String,
    cards: List<ExploreCardSummary>,
    origin: String,
    likedIds: Set<String>,
    onCard: (ExploreCardSummary, String) -> Unit,
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keyed by id, so ids must be unique within one row.
            items(cards, key = { it.id }) { card ->
                ExploreCardTile(
                    card = card,
                    origin = origin,
                    liked = card.id in likedIds,
                    onClick = { onCard(card, origin) },
                    sharedScope = sharedScope,
                    animatedScope = animatedScope,
                    modifier = Modifier.width(140.dp),
                )
            }
        }
    }
}

/** One card: the avatar (the shared hero with the detail screen), name, tagline and likes. */
@Composable
internal fun ExploreCardTile(
    card: ExploreCardSummary,
    origin: String,
    liked: Boolean,
    onClick: () -> Unit,
    sharedScope: SharedTransitionScope?,
    animatedScope: AnimatedVisibilityScope?,
    modifier: Modifier = Modifier,
) {
    // Clipped before `clickable`, so the press ripple stays inside the hero shape.
    Column(
        modifier = modifier.clip(ExploreHeroShape).clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The same key function as the detail screen's hero, with this tile's origin, so the
        // avatar grows into the detail image.
        ExploreImage(
            url = card.avatar.thumb,
            contentDescription = card.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.8f)
                .exploreSharedElement(sharedScope, animatedScope, exploreHeroKey(card.id, origin))
                .clip(ExploreHeroShape),
        )
        // Long names are cut to one line with an ellipsis.
        Text(card.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (card.tagline.isNotBlank()) {
            Text(
                card.tagline,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(
                if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
            // Shows the raw like count, for example 1200 rather than an abbreviated form.
            Text(card.likes.toString(), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Shared-element key of a card's hero image; the origin keeps a card in two rows apart. */
internal fun exploreHeroKey(id: String, origin: String): String = "explore-hero-$origin-$id"
