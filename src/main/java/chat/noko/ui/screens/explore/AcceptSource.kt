package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState
import chat.noko.core.AvatarStorage
import chat.noko.core.SecureDeleteResult
import chat.noko.core.StagedAsset
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.CharacterMediaDraftSnapshot
import kotlin.coroutines.cancellation.CancellationException

/**
 * Deletes [stages]; with [track] the draft keeps every one that could not be removed as a pending
 * discard to retry later. True when all of them are gone.
 */
internal suspend fun discardStages(
    media: CharacterMediaDraft,
    stages: Collection<StagedAsset>,
    track: Boolean,
): Boolean {
    var allGone = true
    for (stage in stages) {
        val result = runCatching { AvatarStorage.discard(stage) }
            .getOrElse { if (it is CancellationException) throw it else SecureDeleteResult.FILE_REMAINS }
        if (track) {
            media.trackPendingDiscard(stage)
            media.recordPendingDiscardResult(stage, result)
        }
        if (result != SecureDeleteResult.DELETED && result != SecureDeleteResult.ABSENT) allGone = false
    }
    return allGone
}

/**
 * Makes a chosen source (scratch, a saved character or an imported file) the submit form's
 * content, if [generation] is still the current choice: the draft and media take the snapshots,
 * the image states take [portrait] and [wallpaper], and the form moves past the source picker.
 * A stale choice only discards its [pendingGalleryWrites]. Media the form no longer uses is
 * discarded; when that fails the generic error is shown.
 */
internal suspend fun acceptSource(
    sourceGeneration: ExploreSourceGeneration,
    genericError: String,
    media: CharacterMediaDraft,
    importError: MutableState<String?>,
    draft: CharacterDraft,
    masterBytes: MutableState<ByteArray?>,
    wallpaperBytes: MutableState<ByteArray?>,
    fromLocal: MutableState<Boolean>,
    step: MutableState<Int>,
    pickerOpen: MutableState<Boolean>,
    sourceChosen: MutableState<Boolean>,
    generation: Int,
    draftSnapshot: CharacterDraftSnapshot,
    mediaSnapshot: CharacterMediaDraftSnapshot,
    portrait: ByteArray?,
    wallpaper: ByteArray?,
    fromLocalSource: Boolean,
    pendingGalleryWrites: List<StagedAsset>,
) {
    replaceSourceIfCurrent(
        gate = sourceGeneration,
        generation = generation,
        incoming = pendingGalleryWrites,
        discardIncoming = { discardStages(media, it, track = false) },
        install = {
            val outgoing = media.installSource(mediaSnapshot)
            draft.apply(draftSnapshot)
            masterBytes.value = portrait
            wallpaperBytes.value = wallpaper
            fromLocal.value = fromLocalSource
            importError.value = null
            step.value = 0
            pickerOpen.value = false
            sourceChosen.value = true
            outgoing
        },
        cleanupOutgoing = { discardStages(media, it, track = true) },
        onCurrentCleanupFailure = { importError.value = genericError },
    )
}
