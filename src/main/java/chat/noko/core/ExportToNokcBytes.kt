/*
 * Builds an encrypted export from persona entries. Each entry is copied with its file names
 * cleared, and its avatar, wallpaper and readable gallery images are embedded as base64. The
 * payload is serialized to JSON, encrypted under the passphrase with a fresh random salt and IV,
 * and prefixed with a fixed header.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.core.platform.secureRandomBytes
import chat.noko.model.NokcCharacter
import chat.noko.model.NokcPayload
import chat.noko.model.PersonaEntry
import chat.noko.model.sanitizedGallery

internal suspend fun exportToNokcBytes(
    entries: List<PersonaEntry>,
    passphrase: CharArray,
): ByteArray {
    val characters = entries.map { entry ->
        // Images are paired with their bytes, so one that can't be read is dropped from both lists
        // and the importer's by-position pairing stays aligned.
        val keptGallery = entry.gallery.sanitizedGallery()
            .filter { AppPaths.fileSystem.exists(AvatarStorage.getPath(it.fileName)) }
            .mapNotNull { image -> CharacterCodec.readFileBase64(image.fileName)?.let { image to it } }
        NokcCharacter(
            entry = entry.copy(
                gallery = keptGallery.map { it.first.copy(fileName = "") },
                avatarFileName = null,
                wallpaperFileName = null,
            ),
            avatarBase64 = entry.avatarFileName?.let { CharacterCodec.readFileBase64(it) },
            wallpaperBase64 = entry.wallpaperFileName?.let { CharacterCodec.readFileBase64(it) },
            galleryBase64 = keptGallery.map { it.second },
        )
    }

    val payload = NokcPayload(characters = characters)

    val plaintext = CharacterCodec.json.encodeToString(
        NokcPayload.serializer(),
        payload,
    ).encodeToByteArray()

    // A new salt and IV per export make repeated exports of identical data produce different
    // files.
    val salt = secureRandomBytes(16)
    val iv = secureRandomBytes(12)
    val ciphertextAndTag = CharacterCodec.encrypt(passphrase, salt, iv, plaintext)

    // Layout: magic (4) | version (1) | salt (16) | iv (12) | ciphertext
    val totalSize = 4 + 1 + 16 + 12 + ciphertextAndTag.size
    // For example, 100 bytes of ciphertext and tag give a 133-byte file.
    val file = ByteArray(totalSize)
    var pos = 0
    CharacterCodec.NOKC_MAGIC.copyInto(file, pos); pos += 4
    // Format version byte.
    file[pos] = 2; pos += 1
    salt.copyInto(file, pos); pos += 16
    iv.copyInto(file, pos); pos += 12
    ciphertextAndTag.copyInto(file, pos)

    return file
}
