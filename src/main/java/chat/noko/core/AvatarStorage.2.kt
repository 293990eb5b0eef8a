package chat.noko.core

private const val STAGE_COLLISION_ATTEMPTS = 32

private val LOWER_HEX = "0123456789abcdef"

internal val SAFE_SEGMENT = Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$")

/** Looser pattern accepted for legacy file-name suffixes. */
private val BORROWED_SAFE_SEGMENT = Regex("^[A-Za-z0-9._\${}-]+$")

/** Builds a borrowed reference to an existing asset file. Names that carry the
 *  owner id are STRICT; anything else must pass the legacy exact-name check for
 *  the kind and is marked LEGACY_EXACT. */
fun borrowedAssetForExisting(kind: AssetKind, ownerId: String, fileName: String): BorrowedAsset {
    // A failed strict check is swallowed here, so the legacy check below decides whether the name
    // is rejected.
    val strict = runCatching { validateOwnedFileName(kind, ownerId, fileName) }.isSuccess
    if (!strict) {
        // Throws IllegalArgumentException when the name fits neither form, so no BorrowedAsset is
        // built.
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
 * Each byte becomes two characters, e.g. 0x0f gives "0f" and -1 (0xff) gives "ff".
 */
internal fun ByteArray.toLowerHex(): String = buildString(size * 2) {
    this@toLowerHex.forEach { b ->
        val value = b.toInt() and 0xff
        append(LOWER_HEX[value ushr 4])
        append(LOWER_HEX[value and 0xf])
    }
}

internal fun assetPrefix(kind: AssetKind): String = when (kind) {
    AssetKind.AVATAR -> "avatar"
    AssetKind.WALLPAPER -> "wallpaper"
    // Gallery files use the "scene" prefix, not the kind's name.
    AssetKind.GALLERY -> "scene"
}

internal fun validateOwner(ownerId: String) {
    // Rejecting ".." keeps the owner id from forming a parent path once it is joined into a file
    // name.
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
    val token = fileName.removePrefix(ownerPrefix).removeSuffix(".jpg")
    // The token may not be empty or start with '.', '_' or '-', so "avatar_u1_.jpg" is rejected.
    require(SAFE_SEGMENT.matches(token) && !token.contains("..")) { "Asset filename has an invalid token" }
}

/** Expects `<prefix>_<suffix>.jpg` without any owner check. */
internal fun validateLegacyExactFileName(kind: AssetKind, fileName: String) {
    requireSafeFileName(fileName)
    val kindPrefix = assetPrefix(kind) + "_"
    require(fileName.startsWith(kindPrefix) && fileName.endsWith(".jpg")) {
        "Asset filename does not match the requested kind"
    }
    val suffix = fileName.removePrefix(kindPrefix).removeSuffix(".jpg")
    // The legacy suffix may contain '$', '{' and '}' and may start with any allowed character;
    // isNotBlank rejects an empty suffix like "avatar_.jpg".
    require(BORROWED_SAFE_SEGMENT.matches(suffix) && suffix.isNotBlank() && !suffix.contains("..")) {
        "Asset filename has an invalid suffix"
    }
}

/**
 * Rejects both separators so the name cannot leave the directory on any platform.
 */
internal fun requireSafeFileName(fileName: String) {
    require(
        fileName.isNotBlank() &&
            !fileName.contains("..") &&
            !fileName.contains('/') &&
            !fileName.contains('\\')
    ) { "Invalid avatar filename" }
}
