/*
 * Shows a bottom sheet where the user chooses how a scene begins: pick a vibe, request premises
 * from the supplied suggest function, then tap one, type a custom start, or skip. Every choice
 * leaves through onPick, which receives a rendered premise, the trimmed custom text, or null for
 * skip. Local Compose state decides which of four bodies appears: a loading indicator, an error
 * with retry, a prompt to generate, or the list of premises. generate is the only path that calls
 * suggest, and its loading flag blocks overlapping requests and vibe changes while a request runs.
 */
package chat.noko.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.model.PersonaEntry
import chat.noko.model.api.ScenePremise
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.scene_custom_start
import chat.noko.shared.resources.scene_error
import chat.noko.shared.resources.scene_generate
import chat.noko.shared.resources.scene_generate_note
import chat.noko.shared.resources.scene_sheet_title
import chat.noko.shared.resources.scene_skip
import chat.noko.shared.resources.scene_vibe_chaos
import chat.noko.shared.resources.scene_vibe_crossover
import chat.noko.shared.resources.scene_vibe_everyday
import chat.noko.shared.resources.scene_vibe_fused
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoCardShape
import chat.noko.ui.theme.nokoFieldShape
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Vibe keys handed to suggest; their labels come from string resources.
private val sceneVibes = listOf("everyday", "crossover", "fused", "chaos")

/**
 * Builds the string handed to onPick when a card is tapped. A non-blank title is joined to the
 * premise with ": ", so title "Rain" and premise "Two strangers share an umbrella" give "Rain: Two
 * strangers share an umbrella". A blank or whitespace-only title gives the premise text alone.
 */
private fun renderPremise(p: ScenePremise): String = if (p.title.isBlank()) p.premise else "${p.title}: ${p.premise}"

/**
 * Lets the user tap a generated premise for the current vibe, write their own
 * start, or skip.
 *
 * Resolves to the chosen premise text (null = skip).
 */
@Composable
fun ScenePremiseSheet(
    cast: List<PersonaEntry>,
    suggest: suspend (vibe: String) -> List<ScenePremise>,
    onPick: (text: String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberNokoSheetState()
    // This scope is tied to the composition, so a suggest call still running when the sheet leaves
    // composition is cancelled along with it.
    val scope = rememberCoroutineScope()
    // Starts at "everyday", the first key. Changing it does not clear premises, so a list fetched
    // under the previous vibe stays on screen until generate runs again.
    var vibe by remember { mutableStateOf(sceneVibes.first()) }
    // Null means no request has succeeded yet and selects the generate-prompt branch. An empty
    // list from suggest is non-null, so it selects the list branch, which then shows no cards,
    // only Shuffle and the note.
    var premises by remember { mutableStateOf<List<ScenePremise>?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var custom by remember { mutableStateOf("") }

    // The early return on loading keeps a second request from starting while one is in flight.
    // error is reset here so that a retry leaves the error branch. On failure, premises keeps its
    // previous value but stays hidden because the error branch is checked first.
    fun generate() {
        if (loading) return
        loading = true
        error = false
        scope.launch {
            // vibe is read when the coroutine runs, so the request uses whichever vibe is selected
            // at that moment. Both outcomes clear loading, so the spinner always ends.
            runCatching { suggest(vibe) }
                .onSuccess {
                    premises = it
                    loading = false
                }.onFailure {
                    error = true
                    loading = false
                }
        }
    }

    // Dismissing the sheet calls only onDismiss. It never calls onPick, so a caller that needs a
    // skip result on dismiss must handle it there.
    NokoModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header: cast + title.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CastAvatarStack(cast = cast, size = 28)
                Spacer(Modifier.width(10.dp))
                Text(stringResource(Res.string.scene_sheet_title), style = MaterialTheme.typography.titleLarge)
            }

            // Vibe picker.
            val vibeLabels =
                listOf(
                    stringResource(Res.string.scene_vibe_everyday),
                    stringResource(Res.string.scene_vibe_crossover),
                    stringResource(Res.string.scene_vibe_fused),
                    stringResource(Res.string.scene_vibe_chaos),
                )
            // vibeLabels is indexed in parallel with sceneVibes, so the two lists must keep the
            // same order and length. onCheckedChange ignores unchecking (it is false) and any
            // change while loading. This keeps exactly one vibe selected and makes the highlighted
            // vibe match the one in the running request.
            NokoToggleButtonGroup(modifier = Modifier.fillMaxWidth()) {
                sceneVibes.forEachIndexed { idx, v ->
                    NokoToggleButton(
                        checked = vibe == v,
                        onCheckedChange = { if (it && !loading) vibe = v },
                        position = nokoButtonPositionForIndex(idx, sceneVibes.size),
                        vibeLabels[idx],
                        modifier = Modifier.weight(1f),
                    ) { Text(vibeLabels[idx], overflow = TextOverflow.Ellipsis, maxLines = 1) }
                }
            }

            // Suggestions, generating, or the error+retry state.
            when {
                // Branch order matters. loading wins over everything, so a retry shows the spinner
                // even though error was set. error wins over a null list, so a failed first
                // request with no premises shows the error and not the generate prompt.
                loading -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(180.dp),
                        contentAlignment = Alignment.Center,
                    ) { LoadingIndicator() }
                }
                error -> {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(Res.string.scene_error),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        val retryHaptics = rememberNokoHaptics()
                        // Retry reruns generate with the vibe currently selected, which may differ
                        // from the one that failed.
                        TextButton(onClick = { retryHaptics.tap(); generate() }) { retryLabel() }
                    }
                }
                premises == null -> {
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // This is the first request. Once it succeeds, premises becomes non-null
                        // and this prompt does not return for the life of the sheet.
                        NokoTonalActionButton(
                            label = stringResource(Res.string.scene_generate),
                            onClick = { generate() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            stringResource(Res.string.scene_generate_note),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                        )
                    }
                }
                else -> {
                    // premises is a delegated var, so Kotlin cannot smart-cast it to non-null
                    // after the branch check. The elvis fallback below exists only to satisfy the
                    // type.
                    val pickHaptics = rememberNokoHaptics()
                    (premises ?: emptyList()).forEach { p ->
                        Surface(
                            modifier =
                                Modifier.fillMaxWidth().clickable {
                                    pickHaptics.confirm()
                                    // Sends the rendered string, title included, and not the bare
                                    // premise.
                                    onPick(renderPremise(p))
                                },
                            shape = nokoCardShape,
                            color = MaterialTheme.colorScheme.surfaceContainer,
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                if (p.title.isNotBlank()) {
                                    Text(p.title, style = MaterialTheme.typography.titleSmall)
                                }
                                Text(
                                    p.premise,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                    // Shuffle is the way a new vibe takes effect once a list already exists. It
                    // goes through the same guarded generate.
                    TextButton(
                        onClick = { pickHaptics.tap(); generate() },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) { shuffleLabel() }
                    Text(
                        stringResource(Res.string.scene_generate_note),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // Own start.
            OutlinedTextField(
                value = custom,
                onValueChange = { custom = it },
                modifier = Modifier.fillMaxWidth(),
                shape = nokoFieldShape,
                placeholder = { customPlaceholder() },
                maxLines = 4,
            )

            // The button is enabled only when custom holds a non-whitespace character. The text is
            // trimmed before it is passed on, so "  at the docks  " reaches onPick as "at the
            // docks".
            val startTitle = stringResource(Res.string.scene_custom_start)
            NokoTonalActionButton(
                label = startTitle,
                onClick = { onPick(custom.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = custom.isNotBlank(),
            )

            // Skip.
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceContainer,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                // Skip reports null through onPick. This is distinct from dismissing the sheet,
                // which goes to onDismiss.
                Text(
                    stringResource(Res.string.scene_skip),
                    modifier =
                        Modifier
                            .clickable { onPick(null) }
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

// The sheet's three small labels. No string keys exist for them yet, so they are plain English.

@Composable
private fun retryLabel() {
    Text("Try again")
}

@Composable
private fun shuffleLabel() {
    Text("Shuffle")
}

@Composable
private fun customPlaceholder() {
    Text("Or write your own start…")
}
