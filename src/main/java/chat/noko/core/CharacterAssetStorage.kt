/*
 * Keeps character image assets as uniquely named .jpg files in one directory, using a
 * stage-then-commit flow. stage writes the bytes under a name made from the kind's prefix, the
 * owner id and a fresh token. commit then checks that the staged file still exists and securely
 * deletes the obsolete names listed for the same kind and owner, while discard deletes the staged
 * file instead. Names are validated before any deletion, and all file work runs on
 * Dispatchers.Default.
 */
package chat.noko.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import okio.buffer

class CharacterAssetStorage(
    private val fileSystem: FileSystem,
    private val directory: Path,
    private val tokenSource: () -> String,
) {
    suspend fun stageAvatar(bytes: ByteArray, ownerId: String): StagedAsset = stage(AssetKind.AVATAR, bytes, ownerId)
    suspend fun stageWallpaper(bytes: ByteArray, ownerId: String): StagedAsset = stage(AssetKind.WALLPAPER, bytes, ownerId)
    suspend fun stageGallery(bytes: ByteArray, ownerId: String): StagedAsset = stage(AssetKind.GALLERY, bytes, ownerId)

    /**
     * For owner "u1" and token "abc", the name is "<prefix>_u1_abc.jpg". If every one of the
     * STAGE_COLLISION_ATTEMPTS tokens produces a name that already exists, the call ends with an
     * IllegalStateException.
     */
    suspend fun stage(kind: AssetKind, bytes: ByteArray, ownerId: String): StagedAsset = withContext(Dispatchers.Default) {
        requireSafeOwner(ownerId)
        fileSystem.createDirectories(directory)
        // Try a bounded number of fresh tokens until a name that does not exist yet is found.
        repeat(STAGE_COLLISION_ATTEMPTS) {
            val token = tokenSource()
            requireSafeToken(token)
            val name = "${prefix(kind)}_${ownerId}_$token.jpg"
            val path = directory / name
            if (!fileSystem.exists(path)) {
                // Set once the sink has opened, which means mustCreate succeeded and this call
                // owns the file, so any later failure must remove the partial file.
                var createdOrUnknown = false
                try {
                    fileSystem.sink(path, mustCreate = true).buffer().use { sink ->
                        createdOrUnknown = true
                        sink.write(bytes)
                    }
                    return@withContext StagedAsset(kind, ownerId, name)
                } catch (error: Throwable) {
                    // A failed write whose partial file is removed is not thrown; the loop moves
                    // on to the next token. The error is rethrown only if the file survives the
                    // delete.
                    if (createdOrUnknown) {
                        FileUtils.secureDelete(path, fileSystem)
                        if (fileSystem.exists(path)) throw error
                    } else {
                        // mustCreate lost a collision before opening: it did not create this file.
                        if (!fileSystem.exists(path)) throw error
                    }
                }
            }
        }
        error("Unable to allocate a unique asset filename")
    }

    suspend fun commit(
        staged: StagedAsset,
        obsoleteExactNames: Collection<String>,
    ): AssetCleanupResult = withContext(Dispatchers.Default) {
        validate(staged.kind, staged.ownerId, staged.fileName)
        require(fileSystem.exists(directory / staged.fileName)) { "Staged asset is missing" }
        // Removing the staged name keeps commit from deleting the file it commits. All names are
        // validated before any deletion, so a single invalid name aborts the call with nothing
        // removed.
        val names = obsoleteExactNames.distinct().filter { it != staged.fileName }
        names.forEach { validate(staged.kind, staged.ownerId, it) }
        cleanupPaths(names)
    }

    suspend fun discard(staged: StagedAsset): SecureDeleteResult = withContext(Dispatchers.Default) {
        validate(staged.kind, staged.ownerId, staged.fileName)
        FileUtils.secureDelete(directory / staged.fileName, fileSystem)
    }

    suspend fun cleanupBorrowed(asset: BorrowedAsset): SecureDeleteResult = withContext(Dispatchers.Default) {
        // LEGACY_EXACT checks the name only against the kind and ignores ownerId.
        when (asset.compatibility) {
            BorrowedAssetCompatibility.STRICT ->
                validate(asset.kind, asset.ownerId, asset.fileName)
            BorrowedAssetCompatibility.LEGACY_EXACT ->
                validateLegacyExactFileName(asset.kind, asset.fileName)
        }
        FileUtils.secureDelete(directory / asset.fileName, fileSystem)
    }

    suspend fun cleanupBorrowed(
        kind: AssetKind,
        ownerId: String,
        exactNames: Collection<String>,
    ): AssetCleanupResult = withContext(Dispatchers.Default) {
        val names = exactNames.distinct()
        names.forEach { validate(kind, ownerId, it) }
        cleanupPaths(names)
    }

    fun exists(staged: StagedAsset): Boolean {
        validate(staged.kind, staged.ownerId, staged.fileName)
        return fileSystem.exists(directory / staged.fileName)
    }

    fun validate(kind: AssetKind, ownerId: String, fileName: String) {
        validateOwnedFileName(kind, ownerId, fileName)
    }

    /**
     * Continues past failures and reports them instead of throwing. ABSENT counts as success, so
     * repeating a cleanup is harmless.
     */
    private fun cleanupPaths(names: Collection<String>): AssetCleanupResult {
        val remaining = mutableListOf<String>()
        val wipeFailures = mutableListOf<String>()
        names.forEach { name ->
            when (FileUtils.secureDelete(directory / name, fileSystem)) {
                SecureDeleteResult.ABSENT, SecureDeleteResult.DELETED -> Unit
                SecureDeleteResult.DELETED_WITH_WIPE_FAILURE -> wipeFailures += name
                SecureDeleteResult.FILE_REMAINS -> remaining += name
            }
        }
        return AssetCleanupResult(remaining, wipeFailures)
    }

    private fun prefix(kind: AssetKind): String = assetPrefix(kind)

    private fun requireSafeOwner(ownerId: String) { validateOwner(ownerId) }

    private fun requireSafeToken(token: String) {
        // Rejecting ".." together with the SAFE_SEGMENT match keeps the token from steering the
        // built path outside the directory.
        require(SAFE_SEGMENT.matches(token) && !token.contains("..")) { "Invalid asset token" }
    }
}
