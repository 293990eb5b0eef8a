/*
 * Draws a FAB-shaped Surface and makes it clickable with combinedClickable, so one control handles
 * both tap and long press. Each gesture fires its haptic before the caller's callback runs.
 * canStartChat controls both the look (alpha) and the input (enabled) together. railExpanded
 * decides whether the label is animated into view.
 */
package chat.noko.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import chat.noko.ui.platform.rememberNokoHaptics

/**
 * New-chat button of the navigation rail: a tap starts a chat, a long press starts a secret one.
 * Shows its label only while the rail is expanded; with nothing to chat with it is dimmed and
 * ignores input.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NewChatFab(
    label: String,
    canStartChat: Boolean,
    onTap: () -> Unit,
    onLongPressTap: () -> Unit,
    railExpanded: Boolean,
) {
    val haptics = rememberNokoHaptics()
    Surface(
        shape = FloatingActionButtonDefaults.shape,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        modifier = Modifier
            .alpha(if (canStartChat) 1f else 0.38f)
            .combinedClickable(
                enabled = canStartChat,
                role = Role.Button,
                onClickLabel = label,
                onLongClick = {
                    haptics.longPress()
                    onLongPressTap()
                },
                onClick = {
                    haptics.tap()
                    onTap()
                },
            ),
    ) {
        Row(
            modifier = Modifier.heightIn(min = 56.dp).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While the label is visible the icon needs no description of its own. When the rail
            // is collapsed, the icon carries the label so the button is still announced by name.
            Icon(Icons.Rounded.Add, contentDescription = if (railExpanded) null else label)
            // AnimatedVisibility fades the label in and out as the rail opens or closes, and the
            // Row's width changes with it.
            AnimatedVisibility(visible = railExpanded) {
                Text(label, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
