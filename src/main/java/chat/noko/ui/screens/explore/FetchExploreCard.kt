/*
 * Loads one explore card by id after getting a fresh access token, throwing IllegalStateException
 * when no token is returned.
 */
package chat.noko.ui.screens.explore

import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.model.ExploreCard

internal suspend fun fetchExploreCard(
    api: ExploreApi,
    cardId: String,
): ExploreCard {
    val token = AuthManager.ensureFreshAccess() ?: throw IllegalStateException("signed out")
    return api.get(token, cardId)
}
