/*
 * Sends a frozen explore snapshot to the server as one authenticated submission, after optionally
 * staging the master image and wallpaper as local copies owned by the snapshot's local copy id. A
 * fresh access token is fetched, each gallery image's bytes are read from storage, and metadata
 * plus all bytes go out in a single api.submit call. Success moves the phase to REMOTE_SUCCEEDED.
 * Any throwable instead rolls back staged copies still held by the media draft, retries pending
 * discards, publishes the error text, clears the snapshot and returns to EDITABLE.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.MutableState

import chat.noko.core.AvatarStorage
import chat.noko.core.StagedAsset
import chat.noko.core.api.ExploreApi
import chat.noko.core.api.SubmitGalleryImage
import chat.noko.core.api.SubmitMeta
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.authErrorText
import chat.noko.model.CharacterImage
import chat.noko.ui.components.CharacterMediaDraft
import chat.noko.ui.components.MediaOwnership
import chat.noko.ui.components.retryPendingDiscards

/** Runs the one authenticated snapshot submission attempt outside composition. */
internal suspend fun exploreSubmit(
    frozen: ExploreSubmissionSnapshot,
    submissionMaster: ByteArray,
    submissionWallpaper: ByteArray?,
    signInRequired: String,
    api: ExploreApi,
    media: CharacterMediaDraft,
    submitPhase: MutableState<SubmitPhase>,
    livePublishOwned: MutableState<Boolean>,
    errorState: MutableState<String>,
    submissionSnapshot: MutableState<ExploreSubmissionSnapshot?>
) {
    // Records every staged asset so the catch block knows what to roll back; it stays empty when
    // no local copy was requested or staging threw first.
    var stagedLocalCopies = emptyList<StagedAsset>()
    try {
        if (frozen.localCopyRequested) {
            val stagedAvatar = AvatarStorage.stageAvatar(
                submissionMaster,
                ownerId = frozen.localCopyId
            )
            // Recorded before replaceAvatar, so a failure from that point on still reaches
            // rollback with the avatar listed.
            stagedLocalCopies = listOf(stagedAvatar)
            media.replaceAvatar(stagedAvatar)
            submissionWallpaper?.let { wallpaperBytes ->
                val stagedWallpaper = AvatarStorage.stageWallpaper(
                    wallpaperBytes,
                    ownerId = frozen.localCopyId
                )
                stagedLocalCopies = stagedLocalCopies + stagedWallpaper
                media.replaceWallpaper(stagedWallpaper)
            }
        }
        // A failed token refresh is reported as the sign-in-required message.
        val token = runCatching { AuthManager.ensureFreshAccess() }.getOrNull()
            ?: error(signInRequired)
        val draft = frozen.draft
        // requireNotNull throws if any gallery file is unreadable, aborting before the network
        // call. Pairing keeps order aligned, so the nth SubmitGalleryImage matches the nth
        // galleryBytes entry.
        val galleryData = draft.gallery.map { image: CharacterImage ->
            image to requireNotNull(AvatarStorage.readBytes(image.fileName))
        }
        api.submit(
            accessToken = token,
            meta = SubmitMeta(
                name = draft.name,
                tagline = draft.tagline,
                description = draft.description,
                personality = draft.personality,
                scenario = draft.scenario,
                greeting = draft.greeting,
                exampleDialogue = draft.exampleDialogue,
                altGreetings = draft.altGreetings,
                tags = frozen.tags,
                requiredModifiers = draft.requiredModifiers,
                blockedModifiers = draft.blockedModifiers,
                customModifiers = draft.customModifiers,
                gallery = galleryData.map { (image, _) ->
                    SubmitGalleryImage(image.name, image.keywords, image.whenToUse)
                }
            ),
            imageBytes = submissionMaster,
            imageMime = "image/jpeg",
            wallpaperBytes = submissionWallpaper,
            galleryBytes = galleryData.map { (_, bytes) -> bytes }
        )
        // livePublishOwned is cleared on both the success and failure paths.
        submitPhase.value = SubmitPhase.REMOTE_SUCCEEDED
        livePublishOwned.value = false
    } catch (error: Throwable) {
        // A slot is removed only if the draft still holds that exact staged asset, so media
        // swapped in since staging is kept. With both avatar and wallpaper staged, each of the two
        // entries is checked against both slots.
        stagedLocalCopies.forEach { staged ->
            if (media.avatar == MediaOwnership.Staged(staged)) {
                media.removeAvatar(frozen.localCopyId)
            }
            if (media.wallpaper == MediaOwnership.Staged(staged)) {
                media.removeWallpaper(frozen.localCopyId)
            }
        }
        retryPendingDiscards(media)
        errorState.value = authErrorText(error)
        submissionSnapshot.value = null
        submitPhase.value = SubmitPhase.EDITABLE
        livePublishOwned.value = false
    }
}
