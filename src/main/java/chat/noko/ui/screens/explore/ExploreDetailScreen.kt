/*
 * Shows one Explore card in full and runs every action on it. A keyed effect fills `card` from the
 * shared cache or the network and then fetches related cards, while a summary from the list stands
 * in for the image, name and tags until the full card arrives. Starting a chat, going back and
 * hiding the creator all share the adoption states (`adding`, `addError`, `adoptionJob`,
 * `exiting`, `adoptionCleanup`), which are handed to `adoptCard`, `requestBack` and
 * `hideCreatorAndBack`. Reporting runs through a dialog whose states `reportCard` resets. After an
 * adoption, either the chat opens or the wallpaper prompt shows first and opens it on dismissal.
 */
package chat.noko.ui.screens.explore

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import chat.noko.core.SettingsManager
import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText
import chat.noko.model.ExploreCard
import chat.noko.model.ExploreCardSummary
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.explore_by_creator
import chat.noko.shared.resources.explore_err_load
import chat.noko.shared.resources.explore_err_signin
import chat.noko.shared.resources.explore_hide_creator
import chat.noko.shared.resources.explore_like
import chat.noko.shared.resources.explore_more_like_this
import chat.noko.shared.resources.explore_report
import chat.noko.shared.resources.explore_report_hint
import chat.noko.shared.resources.explore_report_send
import chat.noko.shared.resources.explore_report_sent
import chat.noko.shared.resources.explore_start_chat
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import chat.noko.ui.components.NokoBackNavButton
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.PaneBackHandler
import chat.noko.ui.components.WallpaperPromptDialog

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * One Explore card: hero image, creator, tags, profile text and related cards; like, report, hide
 * the creator, and start a chat (which adopts the card into the user's characters first).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExploreDetailScreen(
    id: String,
    onBack: () -> Unit,
    origin: String = "grid",
    tagLabels: Map<String, String> = emptyMap(),
    cardCache: MutableMap<String, ExploreCard>? = null,
    previewCard: ExploreCardSummary? = null,
    onStartChat: (String) -> Unit = {},
    onTapTag: (String) -> Unit = {},
    liked: Boolean? = null,
    likedIds: Set<String> = emptySet(),
    onToggleLike: () -> Unit = {},
    onOpenCard: (ExploreCardSummary, String) -> Unit = { _, _ -> },
    sharedScope: SharedTransitionScope? = null,
    animatedScope: AnimatedVisibilityScope? = null,
) {
    // Created once per composition, so recompositions reuse the same client.
    val api = remember { ExploreApi.shared() }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // `stringResource` is composable, so the messages are resolved here and passed as plain
    // strings to the suspend helpers, which cannot call it.
    val errSignin = stringResource(Res.string.explore_err_signin)
    val errLoad = stringResource(Res.string.explore_err_load)
    val reportSentMsg = stringResource(Res.string.explore_report_sent)

    // Keyed on `id`: a cached card renders at once with no spinner, and a new id starts again from
    // its own cache entry.
    var card by remember(id) { mutableStateOf(cardCache?.get(id)) }
    var loadError by remember(id) { mutableStateOf<String?>(null) }
    // Bumped only by the retry button; a change relaunches the load effect below for the same id.
    var loadKey by remember(id) { mutableStateOf(0) }
    var related by remember(id) { mutableStateOf<List<ExploreCardSummary>>(emptyList()) }
    // Reruns when the id changes or on retry, and each run clears the old error first so the
    // spinner shows again while loading.
    LaunchedEffect(id, loadKey) {
        loadError = null
        try {
            // `loadExploreCard` gets the cache and a fetch lambda; the lambda only calls
            // `fetchExploreCard` with this screen's api and id.
            card = loadExploreCard(id, cardCache) { fetchExploreCard(api, id) }
        } catch (t: Throwable) {
            // Cancellation is rethrown so that leaving the screen or changing the id stops the
            // work instead of showing it as a load error.
            if (t is kotlin.coroutines.cancellation.CancellationException) throw t
            loadError = authErrorText(t)
        }
        // Runs after the card attempt whether it succeeded or not; a missing token or any failure
        // leaves the list empty, which hides the related section.
        related = runCatching {
            val token = AuthManager.ensureFreshAccess() ?: return@runCatching emptyList()
            api.related(token, id)
        }.getOrDefault(emptyList())
    }

    // Adoption and leaving share these states (see adoptCard and requestBack).
    val adoptionCleanup = remember(id) { CharacterMediaDraft(CharacterMediaDraftSnapshot()) }
    // These states are not keyed on `id`, unlike the adoption cleanup above.
    val adding = remember { mutableStateOf(false) }
    val addError = remember { mutableStateOf<String?>(null) }
    // Holds the running adoption coroutine so `requestBack` and `hideCreatorAndBack` receive it
    // along with the other shared states.
    val adoptionJob = remember { mutableStateOf<Job?>(null) }
    val exiting = remember { mutableStateOf(false) }
    // Until the settings flow emits, this reads `true`.
    val wallpaperPromptShown = SettingsManager.wallpaperPromptShown.collectAsState(true)
    // A non-null name shows the wallpaper dialog at the end of this screen; dismissing it clears
    // the name and opens the chat.
    val wallpaperPromptFor = remember { mutableStateOf<String?>(null) }
    val reportOpen = remember { mutableStateOf(false) }
    val reportText = remember { mutableStateOf("") }
    val reportSending = remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // The system back and the on-screen back button both go through this one function, so both see
    // the same adoption and exit states.
    fun back() = requestBack(scope, exiting, adoptionCleanup, onBack, errLoad, adoptionJob, addError)
    PaneBackHandler(enabled = true, onBack = ::back)

    // Keyed on the message: the button clears it to null before each adoption, so the same failure
    // twice in a row still shows a second snackbar.
    LaunchedEffect(addError.value) {
        addError.value?.let { snackbarHostState.showSnackbar(it) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NokoBackNavButton(onBack = ::back)
                Spacer(Modifier.weight(1f))
                // Only `liked == true` fills the heart; both null and false show the outline.
                IconButton(onClick = onToggleLike) {
                    Icon(
                        if (liked == true) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = stringResource(Res.string.explore_like),
                    )
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(Res.string.explore_report)) },
                            onClick = { menuOpen = false; reportOpen.value = true },
                        )
                        // Hiding needs the loaded card, so this item is absent while only the
                        // preview is shown.
                        card?.let { c ->
                            DropdownMenuItem(
                                text = { Text(stringResource(Res.string.explore_hide_creator)) },
                                onClick = {
                                    menuOpen = false
                                    scope.launch {
                                        // Leaving after the hide goes through the same adoption
                                        // and exit states as `back()`.
                                        hideCreatorAndBack(c, scope, exiting, adoptionCleanup, onBack, errLoad, adoptionJob, addError)
                                    }
                                },
                            )
                        }
                    }
                }
            }
            // Fallback order: the full image unless blank, then the card's thumbnail, then the
            // preview's, then "". For example, a card with a blank `full` and thumb "t1" shows
            // "t1". Only `full` is blank-checked, so a blank card thumbnail is used as it is.
            val heroUrl = card?.avatar?.full?.ifBlank { null } ?: card?.avatar?.thumb ?: previewCard?.avatar?.thumb ?: ""
            ExploreImage(
                url = heroUrl,
                contentDescription = card?.name ?: previewCard?.name,
                placeholderMemoryCacheKey = previewCard?.avatar?.thumb,
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .exploreSharedElement(sharedScope, animatedScope, exploreHeroKey(id, origin))
                    .clip(ExploreHeroShape),
            )
            // Card name, otherwise the preview's, otherwise empty text.
            Text(card?.name ?: previewCard?.name.orEmpty(), style = MaterialTheme.typography.headlineSmall)
            card?.creatorNickname?.takeIf { it.isNotBlank() }?.let {
                Text(stringResource(Res.string.explore_by_creator, it), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            val tags = card?.tags ?: previewCard?.tags.orEmpty()
            if (tags.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    tags.forEach { slug ->
                        AssistChip(onClick = { onTapTag(slug) }, label = { Text(exploreTagLabel(slug, tagLabels)) })
                    }
                }
            }
            // `card` and `loadError` are delegated vars, so they are copied to locals to allow
            // smart casts in the `when`.
            val c = card
            val error = loadError
            when {
                c != null -> {
                    // Blank fields are skipped, so a card with only a greeting shows a single
                    // paragraph.
                    listOf(c.tagline, c.description, c.greeting).filter { it.isNotBlank() }.forEach {
                        Text(it, style = MaterialTheme.typography.bodyMedium)
                    }
                    Button(
                        onClick = {
                            if (adding.value) return@Button
                            adding.value = true
                            addError.value = null
                            adoptionJob.value = scope.launch {
                                adoptCard(
                                    c, id, api, adoptionCleanup, errSignin, errLoad, adding, addError, adoptionJob,
                                    wallpaperPromptShown, wallpaperPromptFor, onStartChat,
                                )
                            }
                        },
                        enabled = !adding.value && !exiting.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The spinner replaces the label for as long as `adding` is true.
                        if (adding.value) CircularProgressIndicator(Modifier.size(18.dp)) else Text(stringResource(Res.string.explore_start_chat))
                    }
                }
                // Retry bumps `loadKey`, which relaunches the load effect.
                error != null -> NokoErrorRetry(error, { loadKey++ })
                else -> Box(Modifier.fillMaxWidth().height(96.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            }
            if (related.isNotEmpty()) {
                Text(stringResource(Res.string.explore_more_like_this), style = MaterialTheme.typography.titleMedium)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Related tiles get no shared scopes, so opening one from here has no hero
                    // transition; "related" is still passed as the origin to `onOpenCard`.
                    items(related, key = { it.id }) { r ->
                        ExploreCardTile(
                            card = r,
                            origin = "related",
                            liked = r.id in likedIds,
                            onClick = { onOpenCard(r, "related") },
                            sharedScope = null,
                            animatedScope = null,
                            modifier = Modifier.width(140.dp),
                        )
                    }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }

    if (reportOpen.value) {
        // Tapping outside cannot close the dialog while a report is sending.
        AlertDialog(
            onDismissRequest = { if (!reportSending.value) reportOpen.value = false },
            title = { Text(stringResource(Res.string.explore_report)) },
            text = {
                OutlinedTextField(
                    value = reportText.value,
                    onValueChange = { reportText.value = it },
                    placeholder = { Text(stringResource(Res.string.explore_report_hint)) },
                    minLines = 3,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = reportText.value.isNotBlank() && !reportSending.value,
                    onClick = {
                        reportSending.value = true
                        scope.launch {
                            // Receives the dialog's states so it can clear the sending flag, the
                            // text and the open flag.
                            reportCard(snackbarHostState, errSignin, api, id, reportSentMsg, reportText, reportSending, reportOpen)
                        }
                    },
                ) { Text(stringResource(Res.string.explore_report_send)) }
            },
            dismissButton = {
                TextButton(onClick = { reportOpen.value = false }, enabled = !reportSending.value) {
                    Text(stringResource(Res.string.common_cancel))
                }
            },
        )
    }

    // After an adoption with a wallpaper the one-time prompt comes first, then the chat opens.
    wallpaperPromptFor.value?.let { name ->
        WallpaperPromptDialog(name) {
            // The prompt is cleared before the chat opens, so it cannot show again on the next
            // recomposition.
            wallpaperPromptFor.value = null
            onStartChat(id)
        }
    }
}
