/*
 * Shows and edits an account's passkeys and signed-in sessions through AuthManager, plus an entry
 * to device linking. A keyed LaunchedEffect loads both lists into screen state, and `act` runs
 * each change under a shared `busy` flag and then re-reads both lists. Adding a passkey opens a
 * browser page and starts a background poll that waits for a new passkey id to appear.
 * AccountItemRow draws each passkey and session row, and a confirm dialog sits between the remove
 * button and the actual delete.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyInfo
import chat.noko.core.auth.SessionInfo
import chat.noko.core.auth.authErrorText
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.device_link_title
import chat.noko.shared.resources.account_security
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.security_link_device_desc
import chat.noko.shared.resources.security_passkey_add
import chat.noko.shared.resources.security_passkey_added
import chat.noko.shared.resources.security_passkey_delete_body
import chat.noko.shared.resources.security_passkey_delete_title
import chat.noko.shared.resources.security_passkey_unnamed
import chat.noko.shared.resources.security_passkeys
import chat.noko.shared.resources.security_passkeys_empty
import chat.noko.shared.resources.security_remove
import chat.noko.shared.resources.security_session_current
import chat.noko.shared.resources.security_session_last_seen
import chat.noko.shared.resources.security_session_revoke
import chat.noko.shared.resources.security_sessions
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingsScrollColumn
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.util.deviceIcon
import chat.noko.ui.util.deviceLabel
import chat.noko.ui.util.memberSinceLabel
import chat.noko.ui.util.relativeTimeLabel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** How often, and how long, the passkey list is re-read after the browser page to add one opened. */
private const val PASSKEY_POLL_MS = 3_000L
/**
 * Together the two constants cap polling at 100 × 3,000 ms = 300,000 ms, which is five minutes
 * after the page opens.
 */
private const val PASSKEY_POLL_ROUNDS = 100

/**
 * Account security: the account's passkeys (add through the browser page, remove), the devices
 * signed in to it (sign one out), and the way to approve a device-link code.
 */
@Composable
fun SecurityScreen(onBack: () -> Unit, onOpenDeviceLink: () -> Unit) {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val opener = rememberUrlOpener()
    var passkeys by remember { mutableStateOf<List<PasskeyInfo>?>(null) }
    var sessions by remember { mutableStateOf<List<SessionInfo>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf<PasskeyInfo?>(null) }
    // Incrementing this changes the LaunchedEffect key, which cancels and restarts the load; only
    // the retry button does so.
    var loadNonce by remember { mutableStateOf(0) }

    // Runs on first composition and again on every change of loadNonce. Lists already loaded are
    // not cleared, so the loading box appears only while one is still null.
    LaunchedEffect(loadNonce) {
        loadError = null
        try {
            // Passkeys are read before sessions. If listSessions fails, passkeys stay set but
            // sessions stay null, so the error view with retry is shown.
            passkeys = AuthManager.listPasskeys()
            sessions = AuthManager.listSessions()
        } catch (t: Throwable) {
            loadError = authErrorText(t)
        }
    }

    // Runs one account change, then re-reads both lists; a failure is shown under the lists.
    fun act(block: suspend () -> Unit) {
        // A second action is ignored while one runs; the row buttons are also disabled through
        // `actionEnabled = !busy`.
        if (busy) return
        scope.launch {
            busy = true
            actionError = null
            try {
                block()
                // Both lists are re-read after any change, so a removed passkey or signed-out
                // session disappears without a separate reload.
                passkeys = AuthManager.listPasskeys()
                sessions = AuthManager.listSessions()
            } catch (t: Throwable) {
                actionError = authErrorText(t)
                haptics.reject()
            } finally {
                // Runs on failure too, so a failed action never leaves the buttons disabled.
                busy = false
            }
        }
    }

    NokoScreenScaffold(title = stringResource(Res.string.account_security), onBack = onBack) { padding ->
        SettingsScrollColumn(padding = padding) {
            val keys = passkeys
            val signedIn = sessions
            when {
                // The error view replaces the lists only while a list is missing. A load error
                // that arrives while both lists are held falls through to the list view.
                loadError != null && (keys == null || signedIn == null) ->
                    NokoErrorRetry(message = loadError!!, onRetry = { loadNonce++ })
                keys == null || signedIn == null -> NokoLoadingBox()
                else -> {
                    NokoListGroup(title = stringResource(Res.string.security_passkeys)) {
                        val unnamed = stringResource(Res.string.security_passkey_unnamed)
                        // The extra slot is the add row, so it takes the last position. For
                        // example, 2 keys give total 3: keys at 0 and 1, add row at 2.
                        val total = keys.size + 1
                        keys.forEachIndexed { index, pk ->
                            NokoListGroupItem(position = nokoButtonPositionForIndex(index, total)) {
                                AccountItemRow(
                                    icon = Icons.Rounded.Key,
                                    title = pk.name?.takeIf { it.isNotBlank() } ?: unnamed,
                                    description = memberSinceLabel(pk.created_at)
                                        ?.let { stringResource(Res.string.security_passkey_added, it) },
                                    actionLabel = stringResource(Res.string.security_remove),
                                    actionEnabled = !busy,
                                    onAction = { haptics.tap(); confirmDelete = pk },
                                )
                            }
                        }
                        NokoListGroupItem(position = nokoButtonPositionForIndex(keys.size, total)) {
                            SettingMenuItemRow(
                                title = stringResource(Res.string.security_passkey_add),
                                description = if (keys.isEmpty()) stringResource(Res.string.security_passkeys_empty) else "",
                                onClick = {
                                    act {
                                        val url = AuthManager.passkeyBridgeStart().url
                                        opener.open(url)
                                        // The passkey is added in the browser; the list is re-read
                                        // until it shows up (or the page's link has long expired).
                                        scope.launch {
                                            // The ids come from the list this composition drew, so
                                            // any id outside that set counts as newly added.
                                            val before = keys.map { it.id }.toSet()
                                            repeat(PASSKEY_POLL_ROUNDS) {
                                                delay(PASSKEY_POLL_MS)
                                                // A failed read skips the round but still counts
                                                // toward the 100 rounds.
                                                val now = runCatching { AuthManager.listPasskeys() }.getOrNull() ?: return@repeat
                                                // The poll stops at the first unseen id and replaces
                                                // only the passkey list; sessions are left as they
                                                // were. If nothing new appears within the rounds,
                                                // the list is unchanged.
                                                if (now.any { it.id !in before }) {
                                                    passkeys = now
                                                    return@launch
                                                }
                                            }
                                        }
                                    }
                                },
                                leadingIcon = Icons.Rounded.Add,
                                contentPadding = nokoListItemPadding,
                            )
                        }
                    }
                    NokoListGroup(title = stringResource(Res.string.security_sessions)) {
                        signedIn.forEachIndexed { index, s ->
                            NokoListGroupItem(position = nokoButtonPositionForIndex(index, signedIn.size)) {
                                // A session with no last-seen time uses its creation time instead.
                                val lastSeen = relativeTimeLabel(s.last_seen_at ?: s.created_at)
                                AccountItemRow(
                                    icon = deviceIcon(s.user_agent),
                                    title = deviceLabel(s.user_agent),
                                    description = when {
                                        // The current session always reads as current, even when a
                                        // last-seen time exists.
                                        s.current -> stringResource(Res.string.security_session_current)
                                        // An empty relative label means no detail line at all.
                                        lastSeen.isNotEmpty() -> stringResource(Res.string.security_session_last_seen, lastSeen)
                                        else -> null
                                    },
                                    // This device signs out from the account page instead.
                                    actionLabel = if (s.current) null else stringResource(Res.string.security_session_revoke),
                                    actionEnabled = !busy,
                                    onAction = { haptics.tap(); act { revokeSessionAction(s) } },
                                )
                            }
                        }
                    }
                    NokoErrorText(actionError)
                }
            }
            // Placed outside the `when`, so device linking stays reachable while loading and on
            // load errors.
            NokoListGroup {
                // The position for index 0 of 1 marks the lone item as both first and last in its
                // group.
                NokoListGroupItem(position = nokoButtonPositionForIndex(0, 1)) {
                    SettingMenuItemRow(
                        title = stringResource(Res.string.device_link_title),
                        description = stringResource(Res.string.security_link_device_desc),
                        onClick = onOpenDeviceLink,
                        leadingIcon = Icons.Rounded.QrCode2,
                        contentPadding = nokoListItemPadding,
                    )
                }
            }
        }
    }

    // Drawn outside the scaffold content whenever a passkey is pending removal.
    confirmDelete?.let { pk ->
        NokoConfirmDialog(
            title = { Text(stringResource(Res.string.security_passkey_delete_title)) },
            text = { Text(stringResource(Res.string.security_passkey_delete_body)) },
            confirmLabel = stringResource(Res.string.security_remove),
            dismissLabel = stringResource(Res.string.common_cancel),
            destructive = true,
            onConfirm = {
                confirmDelete = null
                act { deletePasskeyAction(pk) }
            },
            onDismiss = { confirmDelete = null },
        )
    }
}

/** A passkey or session row: icon, title, optional detail line and an optional text action. */
@Composable
internal fun AccountItemRow(
    icon: ImageVector,
    title: String,
    description: String?,
    actionLabel: String?,
    actionEnabled: Boolean,
    onAction: () -> Unit,
) {
    // The smaller end padding leaves room for the text button, which has its own inner padding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description because the title beside it carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(16.dp))
        // Weight 1 gives the text all remaining width, which pushes the action button to the row's
        // end.
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            // Long device or passkey names are cut to one line with an ellipsis.
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (description != null) {
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // With no label there is no button. The current session is passed null here, so it gets no
        // sign-out button.
        if (actionLabel != null) {
            TextButton(onClick = onAction, enabled = actionEnabled) {
                // Error colour marks the action as destructive.
                Text(actionLabel, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
