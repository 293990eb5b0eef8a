package chat.noko.shared

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.platform.NokoConfig
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.home_new_chat
import chat.noko.shared.resources.noko_mark
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.paneResizeSpec
import chat.noko.ui.screens.NewChatFab
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Rail header for the tab shell: the brand mark, the name and version when expanded, and the
 * new-chat button below.
 */
@Composable
private fun NokoTabShellRail(
    railExpanded: Boolean,
    canStartChat: Boolean,
    selectTab: (Int) -> Unit,
    railNewChat: MutableState<Boolean>,
) {
    // Mascot column width: 96dp collapsed / 48dp expanded, animated with the
    // pane resize spec.
    val mascotGutter by
        animateDpAsState(
            targetValue = if (railExpanded) 48.dp else 96.dp,
            animationSpec = paneResizeSpec(LocalNokoMotion.current),
        )
    Column {
        // Brand row: the mark, and when expanded the titleMedium name with
        // the version below it.
        Row(
            modifier = Modifier.padding(start = if (railExpanded) 16.dp else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // requiredSize keeps the mark at 80dp even when the gutter is
            // narrower than that.
            Box(
                modifier = Modifier.width(mascotGutter),
                contentAlignment = Alignment.Center,
            ) {
                // In the expanded 48dp gutter the 80dp mark spills 16dp past each side, and the
                // 16dp start padding on the Row takes up the left spill. Collapsed, the 96dp
                // gutter matches the fab's 96dp minimum box, so both are centred on the same axis.
                Icon(
                    painter = painterResource(Res.drawable.noko_mark),
                    contentDescription = "NokoChat",
                    modifier = Modifier.requiredSize(80.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // Name and version are shown only in the expanded rail; collapsed, the Row holds just
            // the mark.
            if (railExpanded) {
                Column(modifier = Modifier.padding(start = 4.dp)) {
                    Text(
                        text = "NokoChat",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Prefixes "v" to NokoConfig.versionName, so "1.2.0" shows as "v1.2.0".
                    Text(
                        text = "v${NokoConfig.versionName}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // New chat button: both actions select tab 0 and set the rail
        // new-chat flag (false for the first, true for the second).
        //
        // widthIn(min = 96dp) keeps the fab from being squeezed into the
        // collapsed rail; padding-start is applied only when expanded.
        Box(
            modifier = Modifier
                .widthIn(min = 96.dp)
                .padding(start = if (railExpanded) 16.dp else 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            val newChatLabel = stringResource(Res.string.home_new_chat)
            NewChatFab(
                label = newChatLabel,
                canStartChat = canStartChat,
                onTap = remember {
                    {
                        // remember has no keys, so this lambda is built once and keeps the
                        // selectTab and railNewChat from the first composition.
                        selectTab(0)
                        railNewChat.value = false
                    }
                },
                onLongPressTap = remember {
                    {
                        // The same single-creation rule applies to this remembered lambda.
                        selectTab(0)
                        railNewChat.value = true
                    }
                },
                railExpanded = railExpanded,
            )
        }
    }
}
