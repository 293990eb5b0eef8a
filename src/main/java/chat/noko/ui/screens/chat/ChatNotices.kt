package chat.noko.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.billing_upsell_body
import chat.noko.shared.resources.billing_upsell_cta
import chat.noko.shared.resources.billing_upsell_headline
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.tour_chat_actions_body
import chat.noko.shared.resources.tour_chat_actions_title
import chat.noko.shared.resources.tour_chat_settings_body
import chat.noko.shared.resources.tour_chat_settings_title
import chat.noko.shared.resources.tour_done
import chat.noko.shared.resources.tour_next
import chat.noko.shared.resources.tour_skip
import chat.noko.ui.components.GuideTourOverlay
import chat.noko.ui.components.TourStep
import chat.noko.ui.screens.clearTourPending
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The notice a reply refused for the plan (HTTP 402) latches: what the paid plan adds, a way to
 * it, and a close. Either button clears the latch.
 */
@Composable
internal fun ChatCapabilityNotice(onUpgrade: () -> Unit, onDismiss: () -> Unit) {
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = MaterialTheme.shapes.large,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("chat_capability_notice"),
    ) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(stringResource(Res.string.billing_upsell_headline), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(Res.string.billing_upsell_body), style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = onUpgrade) { Text(stringResource(Res.string.billing_upsell_cta)) }
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(Res.string.common_cancel))
            }
        }
    }
}

/**
 * The chat leg of the first-run tour, shown while it is pending: finishing it clears the chat leg,
 * skipping it clears every pending tour.
 */
@Composable
internal fun ChatTour() {
    val scope = rememberCoroutineScope()
    val steps = listOf(
        TourStep(targetId = null, title = stringResource(Res.string.tour_chat_actions_title), body = stringResource(Res.string.tour_chat_actions_body)),
        TourStep(targetId = null, title = stringResource(Res.string.tour_chat_settings_title), body = stringResource(Res.string.tour_chat_settings_body)),
    )
    GuideTourOverlay(
        steps = steps,
        nextLabel = stringResource(Res.string.tour_next),
        doneLabel = stringResource(Res.string.tour_done),
        skipLabel = stringResource(Res.string.tour_skip),
        onFinish = { completed -> scope.launch { clearTourPending(completed) } },
    )
}
