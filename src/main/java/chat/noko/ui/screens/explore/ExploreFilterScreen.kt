package chat.noko.ui.screens.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.model.ExploreTagCategory
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_clear
import chat.noko.shared.resources.explore_unhide
import chat.noko.shared.resources.explore_unhide_all
import chat.noko.shared.resources.explore_filter_hidden_title
import chat.noko.shared.resources.explore_filter_title
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.platform.rememberNokoHaptics
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Explore filters sub-page: the taxonomy tag pickers ([TaxonomyTagPicker]) inside a section
 * card, followed by the hidden-creators block. Its own top bar: back + title + a "Clear all"
 * action that empties the selection.
 *
 * Filters apply directly: every toggle/clear calls [onSelectionChange] immediately.
 *
 * @param taxonomy     taxonomy categories (`null` = not loaded yet).
 * @param taxonomyError an error message when loading failed.
 * @param onRetryTaxonomy re-fetches the taxonomy.
 * @param selected     the currently selected taxonomy terms.
 * @param onSelectionChange replaces the entire selection.
 * @param onBack       back-arrow tap.
 */
@Composable
fun ExploreFilterScreen(
    taxonomy: List<ExploreTagCategory>?,
    taxonomyError: String?,
    onRetryTaxonomy: () -> Unit,
    selected: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    onBack: () -> Unit,
) {
    // "Clear all" passes an empty set rather than removing terms one by one, so a single change
    // reaches the caller.
    NokoScreenScaffold(
        title = stringResource(Res.string.explore_filter_title),
        onBack = onBack,
        actions = {
            // Clears the whole selection.
            val haptics = rememberNokoHaptics()
            TextButton(onClick = { haptics.tap(); onSelectionChange(emptySet()) }) {
                Text(stringResource(Res.string.common_clear))
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The taxonomy tag pickers inside a section card.
            NokoSectionCard {
                // The same selection flows in and out unchanged, so each toggle inside the picker
                // replaces the whole set at once.
                TaxonomyTagPicker(
                    taxonomy = taxonomy,
                    error = taxonomyError,
                    onRetry = onRetryTaxonomy,
                    selected = selected,
                    onSelectionChange = onSelectionChange,
                    singlePerCategory = true,
                )
            }
            HiddenCreatorsSection()
        }
    }
}

/** Lists the hidden creators with a button that unhides all of them and one per creator that
 *  unhides that creator. Shows nothing while no creator is hidden. */
@Composable
private fun HiddenCreatorsSection() {
    // One scope for every button in this section: the unhide calls suspend, and launches are
    // cancelled if the section leaves composition.
    val scope = rememberCoroutineScope()
    // The map is keyed by creator id with the nickname as value; emptyMap() as the initial value
    // means nothing is drawn until the first emission arrives.
    val hiddenCreators by SettingsManager.hiddenCreators.collectAsState(initial = emptyMap())
    // The early return comes after the remember calls above it, so their call order stays stable
    // across recompositions; the card vanishes once the map is empty, including right after
    // "unhide all".
    if (hiddenCreators.isEmpty()) return

    // Alphabetized by nickname (fallback id), case-sensitive.
    val rows = remember(hiddenCreators) {
        // Sorting uses the same blank-to-id fallback as the displayed text, so the order matches
        // what the user reads; entries with equal keys keep their map order because sortedBy is
        // stable.
        hiddenCreators.entries.sortedBy { it.value.ifBlank { it.key } }
    }

    NokoSectionCard(padding = 4.dp) {
        // Title + button that unhides every creator.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(Res.string.explore_filter_hidden_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            val haptics = rememberNokoHaptics()
            TextButton(
                onClick = { haptics.tap(); scope.launch { clearHiddenCreators() } },
            ) {
                Text(stringResource(Res.string.explore_unhide_all))
            }
        }

        // A single haptics instance is shared by every row, since rememberNokoHaptics cannot be
        // called a varying number of times inside the loop without shifting composition slots.
        val rowHaptics = rememberNokoHaptics()
        // Destructuring reads each entry as (id, nickname), which is why the row unhides by id
        // rather than by the shown name.
        for ((id, nickname) in rows) {
            // Nickname (fallback id) with a button that unhides this creator.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = nickname.ifBlank { id },
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(
                    onClick = { rowHaptics.tap(); scope.launch { unhideCreator(id) } },
                ) {
                    Text(stringResource(Res.string.explore_unhide))
                }
            }
        }
    }
}
