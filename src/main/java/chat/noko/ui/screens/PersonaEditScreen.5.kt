package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import chat.noko.core.SettingsManager
import chat.noko.ui.components.CharacterAuthoringDraft
import chat.noko.ui.components.CharacterAuthoringDraftStore
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterMediaDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.KFunction

internal fun characterEditWizardRequestBack(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onBack: () -> Unit,
    genericError: String,
    draft: CharacterDraft,
    media: CharacterMediaDraft,
    baseline: PersistedEditorBaseline?,
    store: CharacterAuthoringDraftStore,
    draftId: String,
    persistedDraft: CharacterAuthoringDraft?,
    wallpaperChosen: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Re-entry guard: a second back request while a save is in flight is dropped, so the draft is
    // never persisted twice concurrently.
    if (isBusy(busy)) return
    setBusy(busy, true)
    scope.launch {
        val ok = persistDraft(
            draft = draft,
            media = media,
            baseline = baseline,
            store = store,
            draftId = draftId,
            persistedDraft = persistedDraft,
            wallpaperChosen = wallpaperChosen
        )
        // Busy is cleared before navigating or showing the error, so a failed save leaves the
        // screen usable for another attempt.
        setBusy(busy, false)
        if (ok) onBack() else setError(error, genericError)
    }
}

private fun currentRequestBack(currentRequestBack: State<KFunction<Unit>>): KFunction<Unit> {
    return currentRequestBack.value
}

private suspend fun applyWallpaperPreference(wallpaperChosen: MutableState<Boolean>, fileName: String?): Boolean {
    // Nothing to apply is treated as success, so a missing wallpaper file never blocks leaving the
    // editor.
    if (!isWallpaperChosen(wallpaperChosen) || fileName == null) return true
    // Cancellation propagates; any other failure is reported as false.
    return try {
        // Both settings are written together; if the first throws, the prompt is not marked shown.
        SettingsManager.setShowChatWallpapers(true)
        SettingsManager.setWallpaperPromptShown()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
}
