/*
 * Builds the account screen from AuthManager's state. The signed-in user is derived from the
 * collected auth state on every recomposition. When that state is anything other than SignedIn,
 * the scaffold body draws nothing. Remembered flags track the nickname editor, pending saves,
 * avatar work, the delete dialog, the copied-id feedback and the open badge sheet. The busy flags
 * disable the matching controls while work runs. Slow actions are launched in the screen's
 * coroutine scope through helpers that receive these state holders. The avatar crop overlay, badge
 * sheet and delete dialog are composed outside the scaffold body.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.authErrorText
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_avatar_remove
import chat.noko.shared.resources.account_badges
import chat.noko.shared.resources.account_ce_desc
import chat.noko.shared.resources.account_delete
import chat.noko.shared.resources.account_delete_body
import chat.noko.shared.resources.account_delete_title
import chat.noko.shared.resources.account_id
import chat.noko.shared.resources.account_id_copied
import chat.noko.shared.resources.account_member_since
import chat.noko.shared.resources.account_nickname
import chat.noko.shared.resources.account_nickname_edit
import chat.noko.shared.resources.account_nickname_hint
import chat.noko.shared.resources.account_nickname_invalid
import chat.noko.shared.resources.account_screen_title
import chat.noko.shared.resources.account_security
import chat.noko.shared.resources.account_security_desc
import chat.noko.shared.resources.account_sign_out
import chat.noko.shared.resources.account_usage_desc
import chat.noko.shared.resources.ce_title
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.common_save
import chat.noko.shared.resources.settings_account_billing
import chat.noko.shared.resources.settings_account_nickname_unset
import chat.noko.shared.resources.settings_account_plan
import chat.noko.ui.components.AccountAvatar
import chat.noko.ui.components.NicknameField
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.ProfileBadgeRow
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingsScrollColumn
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.components.rememberAvatarCropFlow
import chat.noko.ui.motion.rememberShakeController
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.BadgeVisual
import chat.noko.ui.util.accountPlanLabel
import chat.noko.ui.util.isValidNickname
import chat.noko.ui.util.memberSinceLabel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The signed-in account: avatar, nickname, plan, member-since date and badges; the account id to
 * copy; the way to security, plan & usage and CE; sign out and account deletion. Once the account
 * is signed out (here or elsewhere) the app leaves for onboarding, so nothing is drawn then.
 */
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenUsage: () -> Unit,
    onOpenCe: () -> Unit,
) {
    // The scope belongs to this composition, so saves, removals and deletions launched from it are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val shake = rememberShakeController()
    @Suppress("DEPRECATION")
    val clipboard = LocalClipboardManager.current
    // collectAsState subscribes to the auth state. A sign-out made anywhere makes user null on the
    // next recomposition.
    val authState by AuthManager.state.collectAsState()
    // Every state other than SignedIn gives null here.
    val user = (authState as? AuthState.SignedIn)?.user

    // editing switches the nickname card between its display row and the editor. nickDraft holds
    // the edited text until it is saved or dropped.
    val editing = remember { mutableStateOf(false) }
    val nickDraft = remember { mutableStateOf("") }
    val nicknameError = remember { mutableStateOf<String?>(null) }
    // While saving is true, both editor buttons are disabled.
    val saving = remember { mutableStateOf(false) }
    // While idCopied is set, the id row shows a "copied" message instead of the id. The effect
    // below reacts to each change of this flag.
    val idCopied = remember { mutableStateOf(false) }
    // avatarBusy covers both upload and removal. It disables the avatar tap and the remove button.
    val avatarBusy = remember { mutableStateOf(false) }
    val avatarError = remember { mutableStateOf<String?>(null) }
    val showDelete = remember { mutableStateOf(false) }
    // deleting is passed to the confirm dialog as its busy flag, and actionError is shown just
    // above the sign-out button.
    val deleting = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }
    // A non-null selectedBadge is what opens the badge sheet.
    val selectedBadge = remember { mutableStateOf<BadgeVisual?>(null) }
    // Resolved here because stringResource is composable and cannot be called inside the Save
    // button's onClick.
    val invalidNickname = stringResource(Res.string.account_nickname_invalid)

    // Plan, badges and avatar may have changed on the server since sign-in.
    LaunchedEffect(Unit) {
        // The refresh runs once per entry into composition. CancellationException is rethrown so
        // that leaving the screen mid-refresh still cancels the coroutine. Any other error is
        // ignored.
        try {
            AuthManager.refreshProfile()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // The stored profile stays on screen.
        }
    }
    // Keyed on the flag, so the effect restarts whenever the flag flips and hands the holder to
    // resetIdCopied.
    LaunchedEffect(idCopied.value) { resetIdCopied(idCopied) }

    // The lambda runs with the bytes the crop flow delivers, and the upload is labelled
    // image/jpeg.
    val avatarFlow = rememberAvatarCropFlow { bytes ->
        avatarBusy.value = true
        // The previous error is cleared first, so a retry that succeeds leaves no stale message.
        avatarError.value = null
        try {
            AuthManager.uploadAvatar(bytes, "image/jpeg")
        } catch (t: Throwable) {
            // The failure is turned into text by authErrorText and shown under the avatar.
            avatarError.value = authErrorText(t)
        } finally {
            // finally releases the busy flag on success and failure alike, so the avatar becomes
            // tappable again.
            avatarBusy.value = false
        }
    }

    NokoScreenScaffold(title = stringResource(Res.string.account_screen_title), onBack = onBack) { padding ->
        if (user == null) return@NokoScreenScaffold
        // A missing or blank nickname counts as unset: "  " becomes null, and displayName falls
        // back to the unset label.
        val nickname = user.nickname?.takeIf { it.isNotBlank() }
        val displayName = nickname ?: stringResource(Res.string.settings_account_nickname_unset)
        SettingsScrollColumn(padding = padding) {
            NokoSectionCard {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    AccountAvatar(
                        avatarUrl = user.avatar_url,
                        avatarKey = user.avatar_key,
                        displayName = displayName,
                        sizeDp = 72,
                        initialsInCircle = 28.dp,
                        modifier = Modifier.clickable(enabled = !avatarBusy.value) { haptics.tap(); avatarFlow.launchPick() },
                    )
                    Column(Modifier.weight(1f)) {
                        // Only the first character is uppercased: "noko" shows as "Noko", and the
                        // rest is unchanged.
                        Text(displayName.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.titleLarge)
                        Text(
                            stringResource(Res.string.settings_account_plan, accountPlanLabel(user.tier)),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The member-since line is skipped when memberSinceLabel returns null.
                        memberSinceLabel(user.created_at)?.let {
                            Text(
                                stringResource(Res.string.account_member_since, it),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // The remove button shows only when there is an avatar URL. deleteAvatar gets the
                // same busy and error holders as the upload, so both disable the same controls and
                // report to the same error line.
                if (user.avatar_url != null) {
                    TextButton(
                        onClick = { scope.launch { deleteAvatar(avatarBusy, avatarError) } },
                        enabled = !avatarBusy.value,
                    ) {
                        Text(stringResource(Res.string.account_avatar_remove))
                    }
                }
                NokoErrorText(avatarError.value)
                // The badge heading and row appear only when there are badges. A tap stores the
                // badge in selectedBadge, which opens the sheet drawn below the scaffold.
                if (user.badges.isNotEmpty()) {
                    Text(stringResource(Res.string.account_badges), style = MaterialTheme.typography.labelLarge)
                    ProfileBadgeRow(
                        badges = user.badges,
                        onBadgeClick = { haptics.tap(); selectedBadge.value = it },
                    )
                }
            }

            NokoSectionCard {
                if (editing.value) {
                    NicknameField(
                        value = nickDraft.value,
                        onValueChange = { nickDraft.value = it; nicknameError.value = null },
                        label = stringResource(Res.string.account_nickname),
                        hint = stringResource(Res.string.account_nickname_hint),
                        error = nicknameError.value,
                        shake = shake,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(
                            onClick = { editing.value = false; nicknameError.value = null },
                            enabled = !saving.value,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(stringResource(Res.string.common_cancel))
                        }
                        Button(
                            onClick = {
                                val nick = nickDraft.value.trim()
                                if (!isValidNickname(nick)) {
                                    // An invalid name only shows the error and shakes the field;
                                    // nothing is sent.
                                    nicknameError.value = invalidNickname
                                    shake.reject()
                                } else {
                                    // saveNickname receives the saving, error and editing holders
                                    // along with haptics and the shake controller.
                                    scope.launch { saveNickname(saving, nick, nicknameError, editing, haptics, shake) }
                                }
                            },
                            enabled = !saving.value && nickDraft.value.trim() != nickname,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(stringResource(Res.string.common_save))
                        }
                    }
                } else {
                    AccountValueRow(
                        label = stringResource(Res.string.account_nickname),
                        value = displayName,
                    ) {
                        IconButton(onClick = {
                            haptics.tap()
                            nickDraft.value = nickname.orEmpty()
                            nicknameError.value = null
                            editing.value = true
                        }) {
                            Icon(Icons.Rounded.Edit, contentDescription = stringResource(Res.string.account_nickname_edit))
                        }
                    }
                }
                // While idCopied is set, the copied message replaces the id in this row.
                AccountValueRow(
                    label = stringResource(Res.string.account_id),
                    value = if (idCopied.value) stringResource(Res.string.account_id_copied) else user.id,
                ) {
                    IconButton(onClick = {
                        haptics.tap()
                        clipboard.setText(AnnotatedString(user.id))
                        idCopied.value = true
                    }) {
                        Icon(Icons.Rounded.ContentCopy, contentDescription = stringResource(Res.string.account_id))
                    }
                }
            }

            NokoListGroup {
                // Each Triple holds an icon, a title and description resource pair, and the
                // navigation callback. The list order is the on-screen order.
                val rows = listOf(
                    Triple(Icons.Rounded.Security, Res.string.account_security to Res.string.account_security_desc, onOpenSecurity),
                    Triple(Icons.Rounded.Speed, Res.string.settings_account_billing to Res.string.account_usage_desc, onOpenUsage),
                    Triple(Icons.Rounded.Key, Res.string.ce_title to Res.string.account_ce_desc, onOpenCe),
                )
                rows.forEachIndexed { index, (icon, texts, open) ->
                    NokoListGroupItem(position = nokoButtonPositionForIndex(index, rows.size)) {
                        SettingMenuItemRow(
                            title = stringResource(texts.first),
                            description = stringResource(texts.second),
                            onClick = open,
                            leadingIcon = icon,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
            }

            NokoErrorText(actionError.value)
            OutlinedButton(
                onClick = { haptics.tap(); scope.launch { AuthManager.signOut() } },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(Res.string.account_sign_out))
            }
            TextButton(
                onClick = { haptics.tap(); showDelete.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(Res.string.account_delete), color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // Composed outside the scaffold body, so it stays composed even when the body returns early.
    avatarFlow.Overlay()
    // Always composed, but it draws nothing while selectedBadge is null; dismissing the sheet sets
    // it back to null.
    BadgeDetailBottomSheet(badge = selectedBadge.value, onDismiss = { selectedBadge.value = null })
    if (showDelete.value) {
        // The dialog stays up while the deletion runs, shown busy through deleting. deleteAccount
        // receives showDelete along with the busy and error holders.
        NokoConfirmDialog(
            title = { Text(stringResource(Res.string.account_delete_title)) },
            text = { Text(stringResource(Res.string.account_delete_body)) },
            confirmLabel = stringResource(Res.string.account_delete),
            dismissLabel = stringResource(Res.string.common_cancel),
            destructive = true,
            busy = deleting.value,
            onConfirm = { scope.launch { deleteAccount(deleting, actionError, showDelete) } },
            onDismiss = { showDelete.value = false },
        )
    }
}

/** A labelled value with a trailing action (edit, copy). */
@Composable
private fun AccountValueRow(label: String, value: String, action: @Composable () -> Unit) {
    // The label and value share a weighted column, so the action stays at the trailing edge
    // however long the value is.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
        action()
    }
}
