/*
 * Draws a centred, non-interactive notice for a suspended account: an icon, a title, a body, the
 * server's reason when non-blank, and one button that gives a haptic tap and then calls onDismiss.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_suspended_title
import chat.noko.shared.resources.suspended_body
import chat.noko.shared.resources.suspended_dismiss
import chat.noko.shared.resources.suspended_reason
import chat.noko.ui.platform.rememberNokoHaptics
import org.jetbrains.compose.resources.stringResource

/**
 * Full-screen notice for a suspended account. The reason is shown when the server gave one;
 * dismissing hands back to the sign-in flow.
 */
@Composable
fun SuspendedScreen(reason: String?, onDismiss: () -> Unit) {
    val haptics = rememberNokoHaptics()
    // The scaffold padding keeps the content clear of system bars before the extra 24 dp margin is
    // applied.
    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Rounded.Block,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.size(48.dp),
            )
            Text(
                stringResource(Res.string.account_suspended_title),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Text(
                stringResource(Res.string.suspended_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // A null, empty or whitespace-only reason hides the line, so the template never shows
            // an empty reason.
            if (!reason.isNullOrBlank()) {
                Text(
                    stringResource(Res.string.suspended_reason, reason),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
            // The haptic tap fires before onDismiss, so the feedback comes while this screen is
            // still showing.
            Button(onClick = {
                haptics.tap()
                onDismiss()
            }) {
                Text(stringResource(Res.string.suspended_dismiss))
            }
        }
    }
}
