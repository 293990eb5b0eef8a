/*
 * Renders explore tags as titled groups of toggle buttons and turns each tap into a new selection
 * set passed back to the caller, who owns the selection state. TaxonomyTagPicker shows the
 * sections, an error with retry, or a loading box, depending on which inputs are non-null.
 * ExploreTagSections computes the next selection for each tap, and ExploreTagToggle wraps one
 * button with a haptic tick. The two label helpers resolve tag ids to display text and fall back
 * to the id itself.
 */
package chat.noko.ui.screens.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.model.ExploreTag
import chat.noko.model.ExploreTagCategory
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.platform.rememberNokoHaptics

/**
 * One titled section per category, each holding a wrapping [FlowRow] of
 * [ToggleButton] tags. Optionally allows only one selected tag per category,
 * and ignores changes that would exceed [maxSelected] tags overall.
 */
@Composable
fun ExploreTagSections(
    categories: List<ExploreTagCategory>,
    selected: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
    singlePerCategory: Boolean = false,
    maxSelected: Int = Int.MAX_VALUE,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        categories.forEach { category ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank category title falls back to the category id, so every section still
                // gets a heading.
                Text(
                    text = category.title.ifBlank { category.id },
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    category.tags.forEach { tag ->
                        val isSelected = tag.id in selected
                        // The checked state comes from the selected set on every recomposition, so
                        // a tap changes nothing visible until the caller passes a new set back in.
                        ExploreTagToggle(
                            checked = isSelected,
                            onClick = {
                                val next = when {
                                    // Deselecting shrinks the set, so it passes the cap unless the
                                    // incoming set was already over it.
                                    isSelected ->
                                        selected - tag.id

                                    // Drops every id of this category before adding the tapped
                                    // one, so a tap swaps tags within the category. For example,
                                    // selected {a, x} with category tags {a, b}: tapping b gives
                                    // {x, b}. The size stays 2, so a swap still works at the cap.
                                    singlePerCategory ->
                                        (selected - category.tags.map { it.id }.toSet()) + tag.id

                                    else ->
                                        selected + tag.id
                                }
                                if (next.size <= maxSelected) {
                                    // Over the cap the callback is skipped entirely, so the tap is
                                    // silently ignored.
                                    onSelectionChange(next)
                                }
                            },
                            label = tag.label.ifBlank { tag.id },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draw-order policy: taxonomy wins whenever it is present (even if an error
 * is set too), an error surfaces next, and the loading box only shows when
 * there is neither data nor an error.
 */
@Composable
fun TaxonomyTagPicker(
    taxonomy: List<ExploreTagCategory>?,
    error: String?,
    onRetry: () -> Unit,
    selected: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
    modifier: Modifier = Modifier,
    singlePerCategory: Boolean = false,
    maxSelected: Int = Int.MAX_VALUE,
) {
    when {
        // Taxonomy wins even when an error is also set. The caller's modifier reaches only this
        // branch; both fallbacks build their own full-width modifier.
        taxonomy != null -> ExploreTagSections(
            categories = taxonomy,
            selected = selected,
            onSelectionChange = onSelectionChange,
            modifier = modifier,
            singlePerCategory = singlePerCategory,
            maxSelected = maxSelected,
        )

        error != null -> NokoErrorRetry(
            error,
            onRetry,
            Modifier.fillMaxWidth(),
            15_000L,
        )

        else -> NokoLoadingBox(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
        )
    }
}

@Composable
fun ExploreTagToggle(
    checked: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
) {
    val haptics = rememberNokoHaptics()
    // The new checked value from the button is ignored. The click is forwarded, and the parent
    // decides the next state.
    ToggleButton(
        checked = checked,
        onCheckedChange = {
            haptics.tick()
            onClick()
        },
        modifier = modifier,
        shapes = ToggleButtonDefaults.shapes(),
        colors = ToggleButtonDefaults.toggleButtonColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Text(label, maxLines = 1)
        // Runs after the label inside the button's RowScope, so trailing content sits to the
        // label's right.
        trailingContent?.invoke(this)
    }
}

/**
 * A null list gives an empty map. If two categories share a tag id, associate keeps the later
 * one's label.
 */
fun tagLabelMap(categories: List<ExploreTagCategory>?): Map<String, String> =
    categories.orEmpty().flatMap { it.tags }.associate { it.id to it.label.ifBlank { it.id } }

/**
 * A slug missing from the map is shown with its first character uppercased, for example "jazz"
 * becomes "Jazz".
 */
fun exploreTagLabel(
    slug: String,
    labels: Map<String, String>,
): String =
    labels[slug] ?: slug.replaceFirstChar { it.uppercase() }
