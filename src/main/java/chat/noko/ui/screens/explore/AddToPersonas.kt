package chat.noko.ui.screens.explore

import chat.noko.core.AvatarStorage
import chat.noko.core.EntryWriteResult
import chat.noko.core.SettingsManager
import chat.noko.core.StagedAsset
import chat.noko.core.api.ExploreApi
import chat.noko.model.CharacterImage
import chat.noko.model.ExploreCard
import chat.noko.model.ORIGIN_EXPLORE
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.ui.components.CharacterMediaDraft
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Downloads [card] (counted by the server), stages its avatar, wallpaper and gallery, and saves it
 * as a character under the card's id. A card adopted again replaces the earlier copy and its old
 * avatar and wallpaper files. Staged files are discarded through [cleanup] when anything fails.
 */
internal suspend fun addToPersonas(
    api: ExploreApi,
    token: String,
    card: ExploreCard,
    cleanup: CharacterMediaDraft,
): AdoptionResult {
    val full = api.download(token, card.id)
    val id = full.id
    val previous = SettingsManager.getEntries(PersonaType.CHARACTER).firstOrNull { it.id == id }
    val staged = mutableListOf<StagedAsset>()
    fun track(asset: StagedAsset): StagedAsset = asset.also { staged += it; cleanup.trackPendingDiscard(it) }
    try {
        val avatarUrl = full.avatar.full.ifBlank { full.avatar.thumb }
        val avatar = avatarUrl.takeIf { it.isNotBlank() }
            ?.let { track(AvatarStorage.stageAvatar(api.fetchAvatarBytes(it), id)) }
        val wallpaper = full.wallpaper.takeIf { it.isNotBlank() }
            ?.let { track(AvatarStorage.stageWallpaper(api.fetchAvatarBytes(it), id)) }
        // Images without a url have no file to show and are left out.
        val gallery = full.gallery.filter { it.url.isNotBlank() }.map { image ->
            val entry = CharacterImage(fileName = "", name = image.name, keywords = image.keywords, whenToUse = image.whenToUse)
            val asset = track(AvatarStorage.stageGallery(api.fetchAvatarBytes(image.url), entry.id))
            entry.copy(fileName = asset.fileName)
        }
        val entry = PersonaEntry(
            id = id,
            type = PersonaType.CHARACTER,
            name = full.name,
            description = full.description,
            personality = full.personality,
            scenario = full.scenario,
            greetingMessage = full.greeting.ifBlank { null },
            exampleDialogue = full.exampleDialogue.ifBlank { null },
            alternateGreetings = full.altGreetings,
            requiredModifiers = full.requiredModifiers,
            blockedModifiers = full.blockedModifiers,
            customModifiers = full.customModifiers,
            gallery = gallery,
            avatarFileName = avatar?.fileName,
            wallpaperFileName = wallpaper?.fileName,
            origin = ORIGIN_EXPLORE,
        )
        check(SettingsManager.saveEntry(entry) == EntryWriteResult.SUCCESS) { "character not saved" }
        // The saved entry now owns the files, so they are no longer pending discards.
        staged.forEach(cleanup::forgetPendingDiscard)
        // The replaced copy's avatar and wallpaper files are removed.
        var cleanupFailed = false
        avatar?.let { a ->
            previous?.avatarFileName?.let { old -> cleanupFailed = !AvatarStorage.commit(a, listOf(old)).clean || cleanupFailed }
        }
        wallpaper?.let { w ->
            previous?.wallpaperFileName?.let { old -> cleanupFailed = !AvatarStorage.commit(w, listOf(old)).clean || cleanupFailed }
        }
        return AdoptionResult(gotWallpaper = wallpaper != null, cleanupFailed = cleanupFailed)
    } catch (e: Throwable) {
        withContext(NonCancellable) { discardPendingMedia(cleanup) }
        throw e
    }
}
