/*
 * Stores, reads and deletes character image files (avatars, wallpapers and gallery scenes) in the
 * app's avatars directory, and checks every file name before it is resolved there. AvatarStorage
 * passes staging, commit, discard and borrowed cleanup on to a CharacterAssetStorage. Before any
 * delete, it drops names that SettingsManager reports as still referenced. The legacy save methods
 * stage and commit in a single call. The top-level validators reject names that contain a path
 * separator or "..", and check the `<prefix>_<owner>_<token>.jpg` shape, with a looser form for
 * legacy borrowed files.
 */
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
        // One instance is captured so that stage and commit share the same directory and token
        // source, since each read of storage builds a new one.
        val active = storage
        val staged = active.stage(kind, bytes, ownerId)
        // Example: GALLERY with owner "c1" gives the prefix "scene_c1_", which matches
        // "scene_c1_ab12.jpg".
        val prefix = when (kind) {
            AssetKind.AVATAR -> "avatar_${ownerId}_"
            AssetKind.WALLPAPER -> "wallpaper_${ownerId}_"
            AssetKind.GALLERY -> "scene_${ownerId}_"
        }
        // Lists the whole directory and keeps matching .jpg names, skipping the file just staged
        // and any name settings still reference.
        val obsolete = AppPaths.fileSystem.list(AppPaths.avatars)
            .map { it.name }
            .filter { it != staged.fileName && it.startsWith(prefix) && it.endsWith(".jpg") && !SettingsManager.isMediaReferenced(it) }
        active.commit(staged, obsolete)
        staged.fileName
    }

    fun getPath(fileName: String): Path {
        // Validating before resolve keeps the result inside the avatars directory.
        requireSafeFileName(fileName)
        return AppPaths.avatars.resolve(fileName)
    }

    suspend fun readBytes(fileName: String): ByteArray? = withContext(Dispatchers.Default) {
        requireSafeFileName(fileName)
        val path = AppPaths.avatars.resolve(fileName)
        // A missing file gives null, and a read error also gives null through runCatching instead
        // of throwing.
        if (!AppPaths.fileSystem.exists(path)) return@withContext null
        runCatching { AppPaths.fileSystem.source(path).buffer().use { it.readByteArray() } }.getOrNull()
    }

    suspend fun delete(fileName: String) = withContext(Dispatchers.Default) {
        requireSafeFileName(fileName)
        // A referenced file is skipped without any signal to the caller.
        if (!SettingsManager.isMediaReferenced(fileName)) {
            FileUtils.secureDelete(AppPaths.avatars.resolve(fileName))
        }
    }
}

internal const val STAGE_COLLISION_ATTEMPTS = 32

private val LOWER_HEX = "0123456789abcdef"

/**
 * The first character must be a letter or digit, so ".x" or "-x" fails, while later dots,
 * underscores and hyphens are allowed.
 */
internal val SAFE_SEGMENT = Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$")

/** Looser pattern accepted for legacy file-name suffixes. */
private val BORROWED_SAFE_SEGMENT = Regex("^[A-Za-z0-9._\${}-]+$")

/** Builds a borrowed reference to an existing asset file. Names that carry the
 *  owner id are STRICT; anything else must pass the legacy exact-name check for
 *  the kind and is marked LEGACY_EXACT. */
fun borrowedAssetForExisting(kind: AssetKind, ownerId: String, fileName: String): BorrowedAsset {
    // A failed strict check only selects the fallback. If the legacy check also fails, its
    // IllegalArgumentException reaches the caller.
    val strict = runCatching { validateOwnedFileName(kind, ownerId, fileName) }.isSuccess
    if (!strict) {
        validateLegacyExactFileName(kind, fileName)
    }
    return BorrowedAsset(
        kind,
        ownerId,
        fileName,
        if (strict) BorrowedAssetCompatibility.STRICT else BorrowedAssetCompatibility.LEGACY_EXACT,
    )
}

/**
 * Writes two characters per byte, so 16 random bytes become a 32-character token. Example: 0x0A
 * gives "0a".
 */
internal fun ByteArray.toLowerHex(): String = buildString(size * 2) {
    this@toLowerHex.forEach { b ->
        val value = b.toInt() and 0xff
        append(LOWER_HEX[value ushr 4])
        append(LOWER_HEX[value and 0xf])
    }
}

internal fun assetPrefix(kind: AssetKind): String = when (kind) {
    // Each prefix begins the stored file name, so changing one orphans existing files of that
    // kind.
    AssetKind.AVATAR -> "avatar"
    AssetKind.WALLPAPER -> "wallpaper"
    AssetKind.GALLERY -> "scene"
}

internal fun validateOwner(ownerId: String) {
    // SAFE_SEGMENT allows dots, so "a..b" would pass without the separate ".." check.
    require(SAFE_SEGMENT.matches(ownerId) && !ownerId.contains("..")) { "Invalid asset owner" }
}

/** Expects `<prefix>_<ownerId>_<token>.jpg`. */
internal fun validateOwnedFileName(kind: AssetKind, ownerId: String, fileName: String) {
    validateOwner(ownerId)
    requireSafeFileName(fileName)
    val ownerPrefix = assetPrefix(kind) + "_" + ownerId + "_"
    require(fileName.startsWith(ownerPrefix) && fileName.endsWith(".jpg")) {
        "Asset filename does not belong to the requested owner"
    }
    // Example: "avatar_c1_9f3a.jpg" with owner "c1" leaves the token "9f3a".
    val token = fileName.removePrefix(ownerPrefix).removeSuffix(".jpg")
    require(SAFE_SEGMENT.matches(token) && !token.contains("..")) { "Asset filename has an invalid token" }
}

/** Expects `<prefix>_<suffix>.jpg` without any owner check. */
internal fun validateLegacyExactFileName(kind: AssetKind, fileName: String) {
    requireSafeFileName(fileName)
    val kindPrefix = assetPrefix(kind) + "_"
    require(fileName.startsWith(kindPrefix) && fileName.endsWith(".jpg")) {
        "Asset filename does not match the requested kind"
    }
    // Example: "wallpaper_old.jpg" leaves the suffix "old", which must match
    // BORROWED_SAFE_SEGMENT.
    val suffix = fileName.removePrefix(kindPrefix).removeSuffix(".jpg")
    require(BORROWED_SAFE_SEGMENT.matches(suffix) && suffix.isNotBlank() && !suffix.contains("..")) {
        "Asset filename has an invalid suffix"
    }
}

internal fun requireSafeFileName(fileName: String) {
    // Only a minimal path check: it does not require ".jpg" or any prefix, and getPath, readBytes
    // and delete rely on it alone.
    require(
        fileName.isNotBlank() &&
            !fileName.contains("..") &&
            !fileName.contains('/') &&
            !fileName.contains('\\')
    ) { "Invalid avatar filename" }
}
