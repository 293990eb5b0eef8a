package chat.noko.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ShortNavigationBar
import androidx.compose.material3.ShortNavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.home_new_chat
import chat.noko.shared.resources.tab_explore
import chat.noko.shared.resources.tab_home
import chat.noko.shared.resources.tab_settings
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.toolbarFabEnter
import chat.noko.ui.motion.toolbarFabExit
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoSubtleDividerColor
import org.jetbrains.compose.resources.stringResource

/**
 * Bottom space screens leave under their scrollable content for the floating bar. `0.dp` by default.
 */
val LocalNokoBottomBarInset = compositionLocalOf { 0.dp }

/** Height a screen should reserve under its last item: the floating bar plus ~24dp of air above it. */
val NokoFloatingBarInset = 88.dp

/** Max width of the floating bar. */
val NokoFloatingBarMaxWidth = 440.dp

/**
 * Global count shared by every bar and screen, not per composition; it is Compose state so readers
 * of nokoBottomBarHidden recompose when it changes.
 */
private var nokoBarHideRequests by mutableStateOf(0)

/** True while at least one [HideNokoBottomBar] is in composition. */
fun nokoBottomBarHidden(): Boolean = nokoBarHideRequests > 0

/**
 * Hides the floating bottom bar for as long as this is in composition. Requests are counted, so
 * several callers at once keep the bar hidden until the last one leaves.
 */
@Composable
fun HideNokoBottomBar() {
    // Keyed on Unit so each HideNokoBottomBar adds exactly one request on entry and removes it on
    // dispose; with two callers the count goes 0 → 2 → 1 → 0 and the bar reappears only at 0.
    DisposableEffect(Unit) {
        nokoBarHideRequests++
        onDispose { nokoBarHideRequests-- }
    }
}

/**
 * The home tab's bottom-bar FAB: a tap starts a new chat, a long press a secret one.
 */
@Composable
fun homeNewChatBarFab(onNewChat: () -> Unit, onNewSecretChat: () -> Unit) = NokoBarFab(
    icon = Icons.Rounded.Add,
    contentDescription = stringResource(Res.string.home_new_chat),
    onClick = onNewChat,
    onLongClick = onNewSecretChat,
)

/** The bottom-nav destinations: (target tab index, icon, label), in tab-screen order. */
@Composable
fun nokoTabs() = listOf(
    Triple(0, Icons.Rounded.Home, stringResource(Res.string.tab_home)),
    // Tab 1 has no entry in the bar.
    Triple(2, Icons.Rounded.Explore, stringResource(Res.string.tab_explore)),
    Triple(3, Icons.Rounded.Settings, stringResource(Res.string.tab_settings)),
)

/** The pinned, full-width bottom bar. */
@Composable
fun NokoTabBar(isSelected: (Int) -> Boolean, onSelect: (Int) -> Unit) {
    // The haptics object comes from rememberNokoHaptics, so it is reused across recompositions.
    val haptics = rememberNokoHaptics()
    ShortNavigationBar {
        // Destructures the Triple as (index, icon, label); the index passed to onSelect skips 1,
        // so it must not be swapped for the list position.
        nokoTabs().forEach { (tab, icon, label) ->
            ShortNavigationBarItem(
                selected = isSelected(tab),
                onClick = {
                    haptics.softTap()
                    onSelect(tab)
                },
                icon = { Icon(icon, label) },
                label = { Text(label) },
            )
        }
    }
}

/**
 * The floating, detached bottom bar: a rounded pill holding the tab destinations plus an optional
 * separate circular FAB to its right.
 *
 * The selected tab is shown as a filled icon button, the others as plain icon buttons.
 */
@Composable
fun NokoFloatingTabBar(
    isSelected: (Int) -> Boolean,
    onSelect: (Int) -> Unit,
    fab: NokoBarFab?,
    modifier: Modifier = Modifier,
) {
    // The haptics object comes from rememberNokoHaptics, so it is reused across recompositions.
    val haptics = rememberNokoHaptics()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill expands to fill the allowed width while the FAB keeps its natural size.
        Surface(
            modifier = Modifier.weight(1f).height(64.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceContainer,
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, nokoSubtleDividerColor()),
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every tab gets an equal weight-1 slot, so with three tabs each takes a third of
                // the pill's width after the 8dp side padding.
                nokoTabs().forEach { (tab, icon, label) ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // One lambda shared by both button kinds, so tapping the already-selected
                        // tab still plays the haptic and calls onSelect again.
                        val select = {
                            haptics.softTap()
                            onSelect(tab)
                        }
                        // isSelected receives the tab index from nokoTabs, not the list position,
                        // so tab 1 can be selected with no button highlighted.
                        if (isSelected(tab)) {
                            FilledIconButton(onClick = select) { Icon(icon, label) }
                        } else {
                            IconButton(onClick = select) { Icon(icon, label) }
                        }
                    }
                }
            }
        }

        // The FAB appears/vanishes with the bar's FAB action. Remember the last one so it's still
        // composed (and therefore visible) during its exit animation after the action goes null.
        var lastFab by remember { mutableStateOf<NokoBarFab?>(null) }
        // Assigned during composition so the last non-null action survives into the exit
        // animation, when fab is already null.
        if (fab != null) lastFab = fab
        val motion = LocalNokoMotion.current
        AnimatedVisibility(
            visible = fab != null,
            enter = toolbarFabEnter(motion),
            exit = toolbarFabExit(motion),
        ) {
            // When fab is non-null the active action is shown; during exit lastFab keeps it composed.
            val shown = fab ?: lastFab ?: return@AnimatedVisibility
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 12dp gap is inside the animated content, so it appears and disappears along
                // with the FAB instead of leaving empty space when there is no FAB.
                Spacer(Modifier.width(12.dp))
                // 64dp matches the pill's height so the FAB and the pill line up when centred
                // vertically in the outer Row.
                Surface(
                    modifier = Modifier.size(64.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp,
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize().combinedClickable(
                            enabled = fab != null,
                            onLongClick = shown.onLongClick,
                            onClick = {
                                haptics.softTap()
                                shown.onClick()
                            },
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Uses shown, not fab, so the icon stays drawn while the FAB animates out.
                        Icon(shown.icon, shown.contentDescription)
                    }
                }
            }
        }
    }
}
