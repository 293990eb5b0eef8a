package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.secureRandomBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Path
import okio.buffer

object AvatarStorage {
    // A fresh instance on every access, so the current avatars directory is always used.
    internal val storage: CharacterAssetStorage
        get() = CharacterAssetStorage(
            fileSystem = AppPaths.fileSystem,
            directory = AppPaths.avatars,
            tokenSource = { secureRandomBytes(16).toLowerHex() }
        )

    suspend fun stageAvatar(bytes: ByteArray, ownerId: String): StagedAsset = storage.stageAvatar(bytes, ownerId)

    suspend fun stageWallpaper(bytes: ByteArray, ownerId: String): StagedAsset = storage.stageWallpaper(bytes, ownerId)

    suspend fun stageGallery(bytes: ByteArray, ownerId: String): StagedAsset = storage.stageGallery(bytes, ownerId)

    suspend fun commit(staged: StagedAsset, obsoleteExactNames: Collection<String>): AssetCleanupResult =
        storage.commit(staged, obsoleteExactNames.filterNot { SettingsManager.isMediaReferenced(it) })

    suspend fun discard(staged: StagedAsset): SecureDeleteResult =
        if (SettingsManager.isMediaReferenced(staged.fileName)) SecureDeleteResult.ABSENT else storage.discard(staged)

    suspend fun cleanupBorrowed(asset: BorrowedAsset): SecureDeleteResult =
        if (SettingsManager.isMediaReferenced(asset.fileName)) SecureDeleteResult.ABSENT else storage.cleanupBorrowed(asset)

    suspend fun stagedExists(staged: StagedAsset): Boolean = withContext(Dispatchers.Default) { storage.exists(staged) }

    suspend fun saveBytes(bytes: ByteArray, id: String): String =
        legacySave(AssetKind.AVATAR, bytes, id)

    suspend fun saveWallpaperBytes(bytes: ByteArray, id: String): String =
        legacySave(AssetKind.WALLPAPER, bytes, id)

    suspend fun saveGalleryBytes(bytes: ByteArray, id: String): String =
        legacySave(AssetKind.GALLERY, bytes, id)

    // Stages and commits in one step, dropping older unreferenced files of the same owner and kind.
    private suspend fun legacySave(kind: AssetKind, bytes: ByteArray, ownerId: String): String = withContext(Dispatchers.Default) {
        // Read once, because each access to storage builds a new instance; staging and committing
        // then go through the same one.
        val active = storage
        val staged = active.stage(kind, bytes, ownerId)
        val prefix = when (kind) {
            AssetKind.AVATAR -> "avatar_${ownerId}_"
            AssetKind.WALLPAPER -> "wallpaper_${ownerId}_"
            AssetKind.GALLERY -> "scene_${ownerId}_"
        }
        // Only files matching owner, kind prefix and ".jpg" are candidates, and the new file is
        // excluded so the commit cannot delete what it just staged.
        val obsolete = AppPaths.fileSystem.list(AppPaths.avatars)
            .map { it.name }
            .filter { it != staged.fileName && it.startsWith(prefix) && it.endsWith(".jpg") && !SettingsManager.isMediaReferenced(it) }
        active.commit(staged, obsolete)
        staged.fileName
    }

    fun getPath(fileName: String): Path {
        // Checked before resolving, so a name cannot point outside the avatars directory.
        requireSafeFileName(fileName)
        return AppPaths.avatars.resolve(fileName)
    }

    suspend fun readBytes(fileName: String): ByteArray? = withContext(Dispatchers.Default) {
        requireSafeFileName(fileName)
        val path = AppPaths.avatars.resolve(fileName)
        if (!AppPaths.fileSystem.exists(path)) return@withContext null
        // A read failure after the existence check returns null, the same as a missing file.
        runCatching { AppPaths.fileSystem.source(path).buffer().use { it.readByteArray() } }.getOrNull()
    }

    suspend fun delete(fileName: String) = withContext(Dispatchers.Default) {
        requireSafeFileName(fileName)
        // Referenced files are silently kept; delete does nothing for them.
        if (!SettingsManager.isMediaReferenced(fileName)) {
            FileUtils.secureDelete(AppPaths.avatars.resolve(fileName))
        }
    }
}
