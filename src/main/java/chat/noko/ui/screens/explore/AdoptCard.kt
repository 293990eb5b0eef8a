/*
 * Adopts one explore card: refreshes the auth token, adds the card to personas, then queues the
 * wallpaper prompt or starts a chat, reporting failures through shared state.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import chat.noko.core.api.ExploreApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText
import chat.noko.model.ExploreCard
import chat.noko.ui.components.CharacterMediaDraft

import kotlinx.coroutines.Job

/**
 * Adds the card to the user's personas.
 * Afterwards either shows the wallpaper prompt or starts a chat.
 */
internal suspend fun adoptCard(
    c: ExploreCard, cardId: String, api: ExploreApi,
    adoptionCleanup: CharacterMediaDraft,
    errSignin: String, errLoad: String,
    adding: MutableState<Boolean>,
    addError: MutableState<String?>,
    adoptionJob: MutableState<Job?>,
    wallpaperPromptShown: State<Boolean>,
    wallpaperPromptFor: MutableState<String?>,
    onStartChat: (String) -> Unit,
) {
    // If the token refresh throws or yields null, the sign-in error is set and adding is cleared
    // before returning.
    val idToken = runCatching { AuthManager.ensureFreshAccess() }.getOrNull() ?: run {
        addError.value = errSignin
        adding.value = false
        return
    }
    try {
        try {
            val adoption = addToPersonas(api, idToken, c, adoptionCleanup)
            if (adoption.cleanupFailed) addError.value = errLoad
            // The prompt is queued only when a wallpaper arrived and it wasn't shown yet;
            // otherwise the chat opens.
            if (adoption.gotWallpaper && !wallpaperPromptShown.value) wallpaperPromptFor.value = c.name
            else onStartChat(cardId)
        } catch (e: Throwable) {
            addError.value = authErrorText(e)
        }
    } finally {
        // Reset after the inner try, whether adoption succeeded or failed.
        adding.value = false
        adoptionJob.value = null
    }
}
