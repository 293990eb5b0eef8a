/*
 * Shows the chat models a user can pick from and saves the pick in settings. ModelListScreen wraps
 * ModelListContent in a scaffold and navigates back once a model is chosen. ModelListContent
 * decides whether the full list is unlocked, either by the build flag or by CE mode with BYOK.
 * When unlocked, it fetches the models through ApiContext and ApiClient and filters them by a
 * search query; otherwise it shows only the entries of CURATED_MODELS. Each model is drawn as a
 * ModelCard, which picks its layout from the build flag alone rather than from the editorial
 * browse state.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.auth.authErrorText
import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import chat.noko.model.api.ModelInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_selected
import chat.noko.shared.resources.model_list_ctx
import chat.noko.shared.resources.model_list_label_free
import chat.noko.shared.resources.model_list_no_api_key
import chat.noko.shared.resources.model_list_price
import chat.noko.shared.resources.model_list_search
import chat.noko.shared.resources.model_list_title
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSearchField
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemShape
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.NAV_LOAD_DEFER_MS
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Display name, tier label and icon of a curated model. */
private class CuratedModel(val friendlyName: String, val tierLabelRes: StringResource, val icon: ImageVector)

/**
 * Curated entries keyed by model id; the insertion order of this LinkedHashMap sets the order of
 * both the gated list and the offline list.
 */
private val CURATED_MODELS: LinkedHashMap<String, CuratedModel> = linkedMapOf(
    "selkie" to CuratedModel("Selkie", Res.string.model_list_label_free, Icons.Rounded.Pets),
)

/**
 * Entry point for the standalone screen: the bottom padding adds the shared bottom bar inset to
 * the scaffold's own padding so the last card can scroll clear of the bar.
 */
@Composable
fun ModelListScreen(onBack: () -> Unit) {
    NokoScreenScaffold(title = stringResource(Res.string.model_list_title), onBack = onBack) { padding ->
        ModelListContent(
            onModelSelected = { onBack() },
            modifier = Modifier.padding(top = padding.calculateTopPadding()),
            bottomContentPadding = padding.calculateBottomPadding() + LocalNokoBottomBarInset.current,
        )
    }
}

/**
 * Passing null for onModelSelected lets a host embed the list and stay put after a pick; the
 * selection is still persisted.
 */
@Composable
fun ModelListContent(
    onModelSelected: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    bottomContentPadding: Dp = 0.dp,
) {
    val scope = rememberCoroutineScope()
    val selectionHaptics = rememberNokoHaptics()
    val apiKey by SettingsManager.apiKey.collectAsState("")
    val currentModelId by SettingsManager.selectedModelId.collectAsState("")
    // CE mode with BYOK browses the full model list even when
    // the build doesn't ship NokoConfig.flagModelsUnlock.
    val ceModeEnabled by SettingsManager.ceModeEnabled.collectAsState(false)
    // Editorial browse needs both CE mode and a BYOK key; either one alone leaves the list gated
    // unless the build flag is set.
    val editorialBrowse = ceModeEnabled && AuthManager.hasByok()
    val modelsUnlocked = NokoConfig.flagModelsUnlock || editorialBrowse
    // Seeded by the build flag: with the flag set the list starts empty and loading until the
    // fetch returns; without it the curated offline list shows at once with loading off, and
    // editorial browse then flips loading on when the effect runs.
    var models by remember { mutableStateOf<List<ModelInfo>>(if (NokoConfig.flagModelsUnlock) emptyList() else curatedOfflineModels()) }
    var isLoading by remember { mutableStateOf(NokoConfig.flagModelsUnlock) }
    var error by remember { mutableStateOf<String?>(null) }
    var searchQuery by remember { mutableStateOf("") }
    // Bumping this counter re-keys the LaunchedEffect below, which is how the retry button
    // triggers a new fetch.
    var refreshToken by remember { mutableIntStateOf(0) }

    val noApiKeyMessage = stringResource(Res.string.model_list_no_api_key)

    // The effect restarts, cancelling any fetch still running, whenever the key, the retry counter
    // or the unlock state changes.
    LaunchedEffect(apiKey, refreshToken, modelsUnlocked) {
        if (!modelsUnlocked) return@LaunchedEffect
        // A blank key is only an error in editorial browse or when the debug flag requires a key;
        // otherwise the fetch goes ahead with the blank key.
        if (apiKey.isBlank() && (editorialBrowse || NokoConfig.dbgRequireApiKey)) {
            error = noApiKeyMessage
            isLoading = false
            return@LaunchedEffect
        }
        isLoading = true
        error = null
        // Short delay before the first fetch only; retries skip it.
        if (refreshToken == 0) delay(NAV_LOAD_DEFER_MS)
        try {
            // Resolves the bearer token and base URL from the key and the browse mode, then builds
            // a session for the models request.
            val ctx = ApiContext.resolveFresh(apiKey, editorialBrowse)
            val session = ApiClient.configure(ctx.bearer, ctx.baseUrl)
            val response = ApiClient.getModels(session)
            // The early return above means modelsUnlocked is true here, so the gate passes the
            // response through and only the sort by id applies.
            models = applyModelGate(response.data, modelsUnlocked).sortedBy { it.id }
        } catch (e: Exception) {
            // Any failure, auth or network, becomes display text for the error view, which offers
            // a retry.
            error = e.authErrorText()
        }
        // Reached after both success and a caught failure, so the loading view never outlives a
        // finished attempt.
        isLoading = false
    }

    // Recomputed only when the models or the query change; the match is a case-insensitive
    // substring test on the name or the id, so "SEL" matches id "selkie".
    val filteredModels = remember(models, searchQuery) {
        if (searchQuery.isBlank()) models
        else {
            val q = searchQuery.lowercase()
            models.filter {
                it.displayName.lowercase().contains(q) ||
                    it.id.lowercase().contains(q)
            }
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Searching is offered only for the unlocked list; the gated list gets a spacer so the top
        // gap stays similar.
        if (modelsUnlocked) {
            NokoSearchField(
                query = searchQuery,
                onQueryChange = { searchQuery = it },
                placeholder = stringResource(Res.string.model_list_search),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        } else {
            Spacer(Modifier.size(8.dp))
        }

        when {
            // Branch order matters: loading hides any stale error, and the list shows only when
            // neither applies.
            isLoading -> NokoLoadingBox()
            // The delegated state property cannot be smart-cast after the null check, so it is
            // asserted non-null again here.
            error != null -> NokoErrorRetry(
                message = error!!,
                onRetry = { refreshToken++ },
                modifier = Modifier.fillMaxSize(),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = bottomContentPadding),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Keying rows by model id keeps each row's composition tied to its model as
                // filtering shifts indices.
                itemsIndexed(filteredModels, key = { _, model -> model.id }) { idx, model ->
                    val isSelected = model.id == currentModelId
                    ModelCard(
                        model = model,
                        isSelected = isSelected,
                        position = nokoButtonPositionForIndex(idx, filteredModels.size),
                        onClick = {
                            selectionHaptics.tap()
                            scope.launch(NonCancellable) {
                                // Persisting runs detached from the screen scope's cancellation,
                                // while onModelSelected fires right away. A caller that leaves on
                                // selection does not wait for the write, and leaving does not cancel it.
                                SettingsManager.setSelectedModel(model.id)
                                // In editorial browse the pick is also stored as the editorial
                                // model, next to the normal selection.
                                if (editorialBrowse) SettingsManager.setEditorialModel(model.id)
                            }
                            onModelSelected?.invoke()
                        },
                    )
                }
            }
        }
    }
}

/**
 * Card for one model: the selected one gets the secondary container colour and a check mark, the
 * others the plain surface container.
 */
@Composable
fun ModelCard(
    model: ModelInfo,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    position: NokoButtonPosition = NokoButtonPosition.Single,
    onClick: () -> Unit,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = nokoListItemShape(position),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainer
            },
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Gated layout: an icon leads the row only when the id has a curated icon, and its
            // spacer goes with it.
            if (!NokoConfig.flagModelsUnlock) {
                curatedIcon(model.id)?.let { icon ->
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.size(12.dp))
                }
            }

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = model.displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!NokoConfig.flagModelsUnlock) {
                    // The tier label falls back to the free label for ids missing from
                    // CURATED_MODELS.
                    Text(
                        text = stringResource(curatedTierLabel(model.id)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // Unlocked layout shows the raw id under the name, then optional context and
                    // price figures.
                    Text(
                        text = model.id,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Context length is shown in thousands by integer division, so 131072
                        // tokens displays as 131.
                        model.contextLength?.let { ctx ->
                            Text(
                                text = stringResource(Res.string.model_list_ctx, ctx / 1000),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The prompt price is a per-token string; a non-numeric value drops the
                        // price text. For example, "0.0000025" becomes 2.5 per million tokens.
                        model.pricing?.prompt?.toDoubleOrNull()?.let { costPerToken ->
                            val costPerMillion = costPerToken * 1_000_000
                            Text(
                                text = stringResource(Res.string.model_list_price, formatPrice(costPerMillion)),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }

            if (isSelected) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = stringResource(Res.string.common_selected),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Truncates to two decimals rather than rounding: 2.567 gives "2.56" and 3.0 gives "3.0". Zero
 * gives "Free", and anything below 0.01, negatives included, gives "<0.01".
 */
private fun formatPrice(costPerMillion: Double): String = when {
    costPerMillion == 0.0 -> "Free"
    costPerMillion < 0.01 -> "<0.01"
    else -> "${(costPerMillion * 100).toInt() / 100.0}"
}

/**
 * When gated, keeps only the ids present in both CURATED_MODELS and the response, in curated
 * order, renamed to the friendly name; curated ids missing from the response are dropped.
 */
private fun applyModelGate(models: List<ModelInfo>, modelsUnlocked: Boolean): List<ModelInfo> {
    if (modelsUnlocked) return models
    val byId = models.associateBy { it.id }
    return CURATED_MODELS.mapNotNull { (id, cfg) ->
        byId[id]?.copy(displayName = cfg.friendlyName)
    }
}

/**
 * Builds the list from the curated id and friendly name only, with no network call, so the gated
 * screen has rows before any fetch.
 */
private fun curatedOfflineModels(): List<ModelInfo> =
    CURATED_MODELS.map { (id, cfg) -> ModelInfo(id = id, displayName = cfg.friendlyName) }

/**
 * Unknown ids get the free label, so the gated card always has a tier line to show.
 */
internal fun curatedTierLabel(id: String): StringResource =
    CURATED_MODELS[id]?.tierLabelRes ?: Res.string.model_list_label_free

/**
 * Null for ids that are not curated, and in that case the card shows no leading icon.
 */
internal fun curatedIcon(id: String): ImageVector? = CURATED_MODELS[id]?.icon
