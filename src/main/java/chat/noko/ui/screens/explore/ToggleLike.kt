/*
 * Calls like or unlike with a fresh access token and records the confirmed value for that card;
 * any thrown error resets only that card's entry in likedIds.
 */
package chat.noko.ui.screens.explore

import chat.noko.core.auth.AuthManager

// Optimistic like/unlike; revert to the last server-confirmed state on failure.
internal suspend fun toggleLike(
    desired: Boolean,
    listState: ExploreListState,
    cardId: String,
) {
    runCatching {
        // A missing token throws, so signing out takes the rollback path.
        val token = AuthManager.ensureFreshAccess() ?: error("signed out")
        if (desired) listState.api.like(token, cardId) else listState.api.unlike(token, cardId)
        listState.likeServerState[cardId] = desired
    }.onFailure {
        // A card with no confirmed state falls back to unliked and is removed from likedIds.
        val server = listState.likeServerState[cardId] ?: false
        listState.likedIds = listState.likedIds.orEmpty()
            .let { if (server) it + cardId else it - cardId }
    }
}
