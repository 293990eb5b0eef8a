/*
 * Builds a settings-style screen inside NokoScreenScaffold: an intro paragraph followed by one
 * titled group of six disabled toggle rows. The rows are generated from a list of title,
 * description and icon triples, and each row asks nokoButtonPositionForIndex for its place in the
 * group from its index and the list length. Back navigation is passed straight to the scaffold,
 * and the screen keeps no state of its own.
 */
package chat.noko.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.noko_labs_cloud_sync
import chat.noko.shared.resources.noko_labs_cloud_sync_desc
import chat.noko.shared.resources.noko_labs_director_mode
import chat.noko.shared.resources.noko_labs_director_mode_desc
import chat.noko.shared.resources.noko_labs_intro
import chat.noko.shared.resources.noko_labs_mood_engine
import chat.noko.shared.resources.noko_labs_mood_engine_desc
import chat.noko.shared.resources.noko_labs_rewind_nudge
import chat.noko.shared.resources.noko_labs_rewind_nudge_desc
import chat.noko.shared.resources.noko_labs_rpg_mode
import chat.noko.shared.resources.noko_labs_rpg_mode_desc
import chat.noko.shared.resources.noko_labs_section_experiments
import chat.noko.shared.resources.noko_labs_title
import chat.noko.shared.resources.noko_labs_world_clock
import chat.noko.shared.resources.noko_labs_world_clock_desc
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.components.SettingsScrollColumn
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemPadding
import org.jetbrains.compose.resources.stringResource

/**
 * Grouped experiments. Each row is a placeholder toggle that stays off
 * and ignores changes; it only shows the menu layout.
 */
@Composable
fun NokoLabsScreen(
    onBack: () -> Unit,
) {
    // The padding from the scaffold is handed to SettingsScrollColumn, so the scrolling content is
    // inset by whatever space the scaffold reserves around it.
    NokoScreenScaffold(title = stringResource(Res.string.noko_labs_title), onBack = onBack) { padding ->
        SettingsScrollColumn(padding) {
            // The intro sits above the group and uses onSurfaceVariant in bodyMedium, which makes
            // it read as secondary text next to the row titles.
            Text(
                text = stringResource(Res.string.noko_labs_intro),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Title, description and icon of each experiment row.
            val items = listOf(
                Triple(Res.string.noko_labs_rpg_mode, Res.string.noko_labs_rpg_mode_desc, Icons.Rounded.Casino),
                Triple(Res.string.noko_labs_cloud_sync, Res.string.noko_labs_cloud_sync_desc, Icons.Rounded.CloudSync),
                Triple(Res.string.noko_labs_director_mode, Res.string.noko_labs_director_mode_desc, Icons.Rounded.Movie),
                Triple(Res.string.noko_labs_mood_engine, Res.string.noko_labs_mood_engine_desc, Icons.Rounded.Favorite),
                Triple(Res.string.noko_labs_world_clock, Res.string.noko_labs_world_clock_desc, Icons.Rounded.Schedule),
                Triple(Res.string.noko_labs_rewind_nudge, Res.string.noko_labs_rewind_nudge_desc, Icons.Rounded.History),
            )
            // The group title and every row string are read through stringResource while
            // composing, so they follow the current locale and are looked up again on
            // recomposition.
            NokoListGroup(title = stringResource(Res.string.noko_labs_section_experiments)) {
                // The row's position depends on both its index and items.size, so adding or
                // removing a triple changes the size passed to every row, not only to the new one.
                items.forEachIndexed { index, (title, desc, icon) ->
                    NokoListGroupItem(position = nokoButtonPositionForIndex(index, items.size)) {
                        // Because checked is the constant false and onCheckedChange does nothing,
                        // switching enabled to true alone would still show the row as off; a
                        // working toggle needs a backing state and a handler as well.
                        SettingToggleRow(
                            title = stringResource(title),
                            description = stringResource(desc),
                            checked = false,
                            onCheckedChange = {},
                            enabled = false,
                            leadingIcon = icon,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
            }
        }
    }
}
