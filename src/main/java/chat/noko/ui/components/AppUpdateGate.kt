package chat.noko.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.UpdateManager
import chat.noko.core.compareVersions
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.update_action
import chat.noko.shared.resources.update_available_body
import chat.noko.shared.resources.update_later
import chat.noko.shared.resources.update_obtainium_body
import chat.noko.shared.resources.update_sunset_body
import chat.noko.shared.resources.update_sunset_title
import chat.noko.ui.platform.rememberUpdateChannel
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * When the coordinator ([UpdateManager]) reports a sunset or an update, the
 * app is gated by [UpdateSunsetGate] or overlaid by [UpdateAvailablePrompt]
 * respectively.
 */

/**
 * Hard gate for a sunset version. Also triggers the version check on entry.
 *
 * @return `true` when the sunset screen is shown in place of the app.
 */
@Composable
fun UpdateSunsetGate(): Boolean {
    // Keyed on Unit, so the check runs once when the gate enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { UpdateManager.refresh() }
    val state by UpdateManager.state.collectAsState()
    // Copied to a local so the smart cast to non-null holds; a delegated property cannot be
    // smart-cast.
    val s = state
    // A null state means no check result yet, so the app is shown rather than blocked.
    if (s != null && s.sunset) {
        SunsetScreen(s)
        return true
    }
    return false
}

/** Shows the "update available" prompt when a newer version exists. */
@Composable
fun UpdateAvailablePrompt() {
    val state by UpdateManager.state.collectAsState()
    state?.takeIf { it.updateAvailable }?.let { UpdatePrompt(it) }
}

@Composable
private fun UpdatePrompt(state: UpdateManager.UpdateState) {
    val dismissed = SettingsManager.updateDismissedVersion.collectAsState(null).value
    // A null value means the stored setting has not been read yet; showing the prompt before it
    // arrives could flash it for a version the user already dismissed.
    if (dismissed == null) return  // still loading
    // Only a version newer than the last dismissed one is shown.
    if (compareVersions(state.latest, dismissed) <= 0) return

    val channel = rememberUpdateChannel()
    val scope = rememberCoroutineScope()
    val updateLabel = stringResource(Res.string.update_action)
    // Keyed on channel and state so the callback picks up a new URL when a later check replaces
    // the state.
    val confirm = remember(channel, state) { { channel.open(state.url) } }
    // The write is suspending, so it runs in the composition's scope; the trailing Unit makes the
    // lambda match a () -> Unit callback instead of returning the Job.
    val dismiss = remember(scope, state) { { scope.launch { SettingsManager.setUpdateDismissedVersion(state.latest) }; Unit } }
    NokoConfirmDialog(
        icon = { Icon(Icons.Rounded.SystemUpdate, contentDescription = null) },
        // Obtainium installs get an extra note below the version text.
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(Res.string.update_available_body, state.latest))
                // Only Obtainium installs get the extra note below the version text.
                if (channel.viaObtainium) {
                    Text(
                        stringResource(Res.string.update_obtainium_body),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmLabel = updateLabel,
        onConfirm = confirm,
        // Dismissing remembers this version, so only a newer release
        // prompts again.
        onDismiss = dismiss,
        dismissLabel = stringResource(Res.string.update_later),
    )
}

@Composable
private fun SunsetScreen(state: UpdateManager.UpdateState) {
    val channel = rememberUpdateChannel()
    val body = stringResource(Res.string.update_sunset_body)
    // Same Obtainium note as the update prompt above.
    val bodyText = if (channel.viaObtainium) {
        "$body ${stringResource(Res.string.update_obtainium_body)}"
    } else {
        body
    }
    NokoFullScreenMessage(
        icon = Icons.Rounded.SystemUpdate,
        title = stringResource(Res.string.update_sunset_title),
        body = bodyText,
        actionLabel = stringResource(Res.string.update_action),
        onAction = remember(channel, state) { { channel.open(state.url) } },
        iconTint = MaterialTheme.colorScheme.primary,
    )
}
