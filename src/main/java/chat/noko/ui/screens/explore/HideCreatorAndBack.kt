/*
 * Records the card's creator as hidden in settings, then passes the remaining arguments unchanged
 * to requestBack to leave the screen.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import chat.noko.core.SettingsManager
import chat.noko.ui.components.CharacterMediaDraft
import kotlinx.coroutines.Job

/** Mute the card creator, then leave. */
internal suspend fun hideCreatorAndBack(
    hideTarget: chat.noko.model.ExploreCard,
    scope: kotlinx.coroutines.CoroutineScope,
    exiting: MutableState<Boolean>,
    adoptionCleanup: CharacterMediaDraft,
    onBack: () -> Unit,
    errLoad: String,
    adoptionJob: MutableState<Job?>,
    addError: MutableState<String?>,
) {
    SettingsManager.hideCreator(hideTarget.creatorId, hideTarget.creatorNickname)
    // Runs only after hideCreator returns; if it throws, the back request is skipped.
    requestBack(scope, exiting, adoptionCleanup, onBack, errLoad, adoptionJob, addError)
}
