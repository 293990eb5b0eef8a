/*
 * Shows the signed-in user's own characters in a list that loads once on entry and switches
 * between loading, error, empty and populated views, driven by a few pieces of remembered state.
 * Loading and deleting both fetch a fresh access token first, and a missing token becomes a
 * session-expired message. Tapping a row's delete button only marks that card as pending. The
 * confirm dialog then sends the delete, drops the card locally and refetches the list quietly in
 * the background. Each row hands its status label and colours to a small chip composable.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.ExploreApiException
import chat.noko.core.api.MineCard
import chat.noko.core.auth.AuthManager
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_delete
import chat.noko.shared.resources.common_session_expired
import chat.noko.shared.resources.my_characters_delete_body
import chat.noko.shared.resources.my_characters_empty
import chat.noko.shared.resources.my_characters_error_delete
import chat.noko.shared.resources.my_characters_error_load
import chat.noko.shared.resources.my_characters_status_approved
import chat.noko.shared.resources.my_characters_status_pending
import chat.noko.shared.resources.my_characters_status_rejected
import chat.noko.shared.resources.my_characters_status_removed
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoConfirmDialog
import chat.noko.ui.components.NokoEmptyState
import chat.noko.ui.components.NokoErrorRetry
import chat.noko.ui.components.NokoLoadingBox
import chat.noko.ui.components.NokoPill
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemShape
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.screens.explore.ExploreImage
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * The signed-in user's characters and their moderation status, with an in-place delete.
 *
 * The body owns its full state set (loading / error / empty / populated).
 */
@Composable
internal fun MyCharactersContent(
    padding: PaddingValues,
    onOpenCharacter: (slug: String) -> Unit,
) {
    // This scope belongs to the composition, so the retry and delete coroutines launched from it
    // are cancelled when this content leaves the screen.
    val scope = rememberCoroutineScope()
    // Remembered so the call runs once when the content enters composition, not on every
    // recomposition.
    val api = remember { ExploreApi.shared() }

    // Starts true so the first frame shows the spinner; if it started false, the still-empty
    // `cards` would briefly show the empty state before the first load runs.
    var loading by remember { mutableStateOf(true) }
    // Both a failed load and a failed delete write here, and a non-null value wins over any cards
    // in the `when` below, so a failed delete replaces the list with the retry view.
    var error by remember { mutableStateOf<String?>(null) }
    var cards by remember { mutableStateOf<List<MineCard>>(emptyList()) }
    // A card is pending deletion while this is set; the confirm dialog reads it, the delete
    // call clears it.
    var pendingDelete by remember { mutableStateOf<MineCard?>(null) }
    // True while the confirm coroutine runs; it disables the confirm button and makes dismiss a
    // no-op, so the dialog can be neither closed nor submitted twice mid-request.
    var deleting by remember { mutableStateOf(false) }

    // Clears the old error and raises `loading` before any await, so a retry shows the spinner
    // rather than the stale message. The cards are left alone on failure.
    suspend fun load() {
        loading = true
        error = null
        try {
            // A null token returns from `load` early; the `finally` block still runs, so `loading`
            // is reset on that path too.
            val token = AuthManager.ensureFreshAccess()
                ?: run {
                    error = getString(Res.string.common_session_expired)
                    return
                }
            cards = api.myCharacters(token)
        } catch (e: Throwable) {
            // A server message from `ExploreApiException` is preferred. Any other throwable, or
            // that exception with a null message, falls back to the generic localized load error.
            error = (e as? ExploreApiException)?.message
                ?: getString(Res.string.my_characters_error_load)
        } finally {
            loading = false
        }
    }

    // First load. Deleting removes the card from `cards` directly (see the dialog confirm below),
    // so a transient listing hiccup can never wipe the list to a misleading empty state.
    LaunchedEffect(Unit) { load() }

    // Only the top inset is applied here; the bottom inset is added to the list's content padding
    // instead, so rows can scroll through that area while the last row still ends above it.
    Box(
        Modifier
            .fillMaxSize()
            .padding(top = padding.calculateTopPadding()),
        contentAlignment = Alignment.TopStart,
    ) {
        // Branch order sets priority: loading, then error, then empty, then the list. For example,
        // with an error set and three cards loaded, the error view is what shows.
        when {
            loading -> NokoLoadingBox()
            error != null -> NokoErrorRetry(
                message = error!!,
                onRetry = { scope.launch { load() } },
                modifier = Modifier.fillMaxSize(),
            )
            cards.isEmpty() -> NokoEmptyState(stringResource(Res.string.my_characters_empty), icon = Icons.Rounded.Pets)
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp, end = 16.dp, top = 16.dp,
                    bottom = 16.dp + padding.calculateBottomPadding() + LocalNokoBottomBarInset.current,
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Keyed by id, so removing one card keeps the other rows matched to their own
                // items. The id is also what is passed to `onOpenCharacter` as the slug.
                itemsIndexed(cards, key = { _, it -> it.id }) { index, card ->
                    MyCharacterCard(
                        card = card,
                        position = nokoButtonPositionForIndex(index, cards.size),
                        onOpen = { onOpenCharacter(card.id) },
                        onDelete = { pendingDelete = card },
                    )
                }
            }
        }
    }

    // The dialog sits outside the `Box`, so it appears over whichever state is showing, for as
    // long as a card is pending.
    pendingDelete?.let { card ->
        NokoConfirmDialog(
            title = {
                Text(stringResource(Res.string.common_delete))
            },
            text = {
                Text(stringResource(Res.string.my_characters_delete_body, card.name))
            },
            confirmLabel = stringResource(Res.string.common_delete),
            onConfirm = {
                scope.launch {
                    // Set before the first await so the dialog locks at once; the `finally` below
                    // clears it on every path, including the early return.
                    deleting = true
                    try {
                        val token = AuthManager.ensureFreshAccess()
                        // With no session the delete is skipped, the dialog closes, and the
                        // session-expired error replaces the list.
                        if (token == null) {
                            error = getString(Res.string.common_session_expired)
                            pendingDelete = null
                            return@launch
                        }
                        api.deleteCharacter(token, card.id)
                        // Drop the card in place. A transient listing failure afterwards must never
                        // wipe the whole list out; reconcile quietly (best-effort) and keep what we have.
                        cards = cards.filterNot { it.id == card.id }
                        pendingDelete = null
                        val reloadToken = AuthManager.ensureFreshAccess()
                        // A second token is fetched for the refetch. If it is null, or the call
                        // throws, the locally filtered list stays. On success, the server list
                        // replaces `cards` as a whole.
                        if (reloadToken != null) try { cards = api.myCharacters(reloadToken) } catch (ignored: Throwable) { /* keep the local list */ }
                    } catch (e: Throwable) {
                        // Only token or delete failures reach here, because refetch errors are
                        // caught above. The card then stays in `cards`, but the error view hides
                        // the list until a retry reloads it.
                        error = (e as? ExploreApiException)?.message
                            ?: getString(Res.string.my_characters_error_delete)
                        pendingDelete = null
                    } finally {
                        deleting = false
                    }
                }
            },
            onDismiss = { if (!deleting) pendingDelete = null },
            destructive = true,
            confirmEnabled = !deleting,
        )
    }
}

/** One character row: avatar, name, status chip, rejection reason, and the delete affordance.
 *  Approved rows open the character; other rows do nothing on tap. */
@Composable
private fun MyCharacterCard(
    card: MineCard,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    position: NokoButtonPosition = NokoButtonPosition.Single,
) {
    // Provides the tap feedback fired before both the open and delete callbacks.
    val haptics = rememberNokoHaptics()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = nokoListItemShape(position),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // The whole row is clickable only when the status string equals "approved" exactly. For
        // any other value, including a different letter case, tapping the row does nothing.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = card.status == "approved",
                    onClick = {
                        haptics.tap()
                        onOpen()
                    },
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the avatar's thumbnail URL, clipped to a 56dp rounded square.
            ExploreImage(
                url = card.avatar.thumb,
                contentDescription = card.name,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)),
            )
            // Weight 1 lets the text column take the space left after the avatar and delete
            // button, so long names are ellipsized rather than pushing the button off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(card.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                StatusChip(status = card.status)
                // The rejection reason is shown inline.
                if (card.status == "rejected" && card.rejectionReason.isNotBlank()) {
                    Text(
                        card.rejectionReason,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The delete button is shown whatever the status, so pending, rejected and removed
            // cards can all be deleted.
            IconButton(
                onClick = {
                    haptics.tap()
                    onDelete()
                },
                shapes = IconButtonDefaults.shapes(),
            ) {
                Icon(Icons.Rounded.Delete, contentDescription = stringResource(Res.string.common_delete), tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Maps the status to chip colours and a label. Only "pending", "approved" and "rejected" are
 * matched; any other string, unknown values included, gets the removed label in error colours.
 */
@Composable
private fun StatusChip(status: String) {
    val (containerColor, contentColor, label) = when (status) {
        "pending" -> Triple(
            MaterialTheme.colorScheme.tertiaryContainer,
            MaterialTheme.colorScheme.onTertiaryContainer,
            stringResource(Res.string.my_characters_status_pending),
        )
        "approved" -> Triple(
            MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.onPrimaryContainer,
            stringResource(Res.string.my_characters_status_approved),
        )
        "rejected" -> Triple(
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.onErrorContainer,
            stringResource(Res.string.my_characters_status_rejected),
        )
        else -> Triple(
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.onErrorContainer,
            stringResource(Res.string.my_characters_status_removed),
        )
    }
    // A fully rounded pill with tight padding, so the chip stays no taller than a label line.
    NokoPill(
        text = label,
        containerColor = containerColor,
        contentColor = contentColor,
        shape = CircleShape,
        textStyle = MaterialTheme.typography.labelMedium,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
    )
}
