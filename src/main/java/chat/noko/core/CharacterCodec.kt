/*
 * Turns character files into ImportedCharacter values and builds the encrypted `.nokc` container.
 * detectFormat checks the leading bytes first. importExternal then parses PNG cards, JSON cards or
 * CHARACTER_AI_JSON exports through tavernData, caiCharacter, fromTavern and limited, cleaning
 * text with stripHtml or tidyName when asked. importFromNokc checks a fixed header and derives an
 * AES key from the passphrase with PBKDF2 through cipher. It then decodes the JSON payload and its
 * base64 media. Parse failures are reported through ImportResult or null.
 */
package chat.noko.core

import chat.noko.core.platform.AppPaths
import chat.noko.model.CharacterImage
import chat.noko.model.CharacterLimits
import chat.noko.model.CustomModifier
import chat.noko.model.NokcPayload
import chat.noko.model.PersonaEntry
import chat.noko.model.nokoJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.util.Base64
import java.util.zip.InflaterInputStream
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Character files: the app's own encrypted `.nokc` (export and import), character cards as PNG
 * (the JSON card in a `chara`/`ccv3` text chunk) or as plain JSON, and Character.AI exports.
 */
object CharacterCodec {
    /**
     * The shared nokoJson configuration. importFromNokc decodes NokcPayload with it, and
     * parseObject reads card text with it.
     */
    val json: Json = nokoJson

    /** First four bytes of every `.nokc` file. */
    val NOKC_MAGIC: ByteArray = byteArrayOf('N'.code.toByte(), 'O'.code.toByte(), 'K'.code.toByte(), 'C'.code.toByte())

    /**
     * Only files whose fifth byte equals this value are read. Any other value gets the
     * newer-version message.
     */
    private const val NOKC_VERSION: Byte = 2
    /**
     * Header layout: a 4-byte magic, 1 version byte, a 16-byte salt at offset 5 and a 12-byte GCM
     * IV at offset 21, so the ciphertext starts at byte 33.
     */
    private const val NOKC_HEADER = 4 + 1 + 16 + 12
    /**
     * Every encrypt or decrypt call runs this many PBKDF2 rounds, so each call spends noticeable
     * CPU time on key derivation.
     */
    private const val PBKDF2_ITERATIONS = 600_000
    /**
     * A full 128-bit authentication tag. Decryption fails with AEADBadTagException when the tag
     * does not match.
     */
    private const val GCM_TAG_BITS = 128
    /**
     * Eight-byte signature that detectFormat compares with the start of the file.
     */
    private val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

    /**
     * Result of detectFormat. NOKC belongs to importFromNokc and the three card formats to
     * importExternal, which returns null for NOKC and UNKNOWN.
     */
    enum class CharacterFormat { UNKNOWN, NOKC, TAVERN_PNG, TAVERN_JSON, CHARACTER_AI_JSON }

    /** A character read from a file, with its media as raw bytes. */
    data class ImportedCharacter(
        val name: String,
        val description: String = "",
        val personality: String = "",
        val scenario: String = "",
        val greetingMessage: String? = null,
        val exampleDialogue: String? = null,
        val alternateGreetings: List<String> = emptyList(),
        val customModifiers: List<CustomModifier> = emptyList(),
        val gallery: List<CharacterImage> = emptyList(),
        val galleryBytes: List<ByteArray> = emptyList(),
        val avatarBytes: ByteArray? = null,
        val wallpaperBytes: ByteArray? = null,
    )

    /**
     * WrongPassphrase is a separate case from Error. It is returned only when the GCM tag check
     * fails.
     */
    sealed class ImportResult {
        data class Success(val characters: List<ImportedCharacter>) : ImportResult()
        data class Error(val message: String) : ImportResult()
        data object WrongPassphrase : ImportResult()
    }

    /**
     * Checks run in a fixed order: NOKC magic, then the PNG signature, then JSON. A PNG with no
     * chara or ccv3 chunk is UNKNOWN and is never retried as JSON.
     */
    fun detectFormat(bytes: ByteArray): CharacterFormat {
        if (bytes.size >= 4 && bytes.copyOfRange(0, 4).contentEquals(NOKC_MAGIC)) return CharacterFormat.NOKC
        if (bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(PNG_SIGNATURE)) {
            // Detection runs the full chunk scan, and importExternal runs it again when it decodes
            // the card.
            return if (pngCardJson(bytes) != null) CharacterFormat.TAVERN_PNG else CharacterFormat.UNKNOWN
        }
        // The bytes are read as UTF-8 text. Anything that is not a JSON object after trimming and
        // BOM removal is UNKNOWN.
        val root = parseObject(bytes.decodeToString()) ?: return CharacterFormat.UNKNOWN
        return when {
            // tavernData is tried before caiCharacter, so an object that matches both shapes is
            // read as a card.
            tavernData(root) != null -> CharacterFormat.TAVERN_JSON
            caiCharacter(root) != null -> CharacterFormat.CHARACTER_AI_JSON
            else -> CharacterFormat.UNKNOWN
        }
    }

    /** Reads a card or Character.AI export; null when the bytes are none of those formats. */
    fun importExternal(
        bytes: ByteArray,
        stripHtml: Boolean,
        formatName: Boolean,
        detected: CharacterFormat? = null,
    ): ImportResult? {
        // Cleaner for every free-text field: it strips HTML when asked, otherwise it only trims.
        val clean = { s: String -> if (stripHtml) stripHtml(s) else s.trim() }
        // Name cleaner. The cut to NAME characters happens after tidying, which is why limited
        // leaves the name alone.
        val name = { s: String -> (if (formatName) tidyName(s) else s.trim()).take(CharacterLimits.ImportChars.NAME) }
        // Passing detected skips a second detection scan. A wrong value leads to the damaged-file
        // error or to null.
        return when (detected ?: detectFormat(bytes)) {
            CharacterFormat.TAVERN_PNG -> {
                val card = pngCardJson(bytes)?.let { parseObject(it) }?.let { tavernData(it) }
                    ?: return ImportResult.Error("The character card in this image is damaged.")
                // The whole PNG doubles as the avatar, but only when it fits within AVATAR_BYTES.
                // A larger file imports with no avatar.
                ImportResult.Success(listOf(fromTavern(card, clean, name).copy(avatarBytes = bytes.takeIf { it.size <= CharacterLimits.ImportChars.AVATAR_BYTES })))
            }
            CharacterFormat.TAVERN_JSON -> {
                val card = parseObject(bytes.decodeToString())?.let { tavernData(it) }
                    ?: return ImportResult.Error("The character card is damaged.")
                ImportResult.Success(listOf(fromTavern(card, clean, name)))
            }
            CharacterFormat.CHARACTER_AI_JSON -> {
                val c = parseObject(bytes.decodeToString())?.let { caiCharacter(it) }
                    ?: return ImportResult.Error("The Character.AI export is damaged.")
                // Only name, description, greeting and example dialogue are filled. Description
                // falls back to the title field when blank, and a blank greeting or definition
                // becomes null.
                ImportResult.Success(listOf(limited(ImportedCharacter(
                    name = name(c.str("name")),
                    description = clean(c.str("description").ifBlank { c.str("title") }),
                    greetingMessage = clean(c.str("greeting")).ifBlank { null },
                    exampleDialogue = clean(c.str("definition")).ifBlank { null },
                ))))
            }
            // Null means these bytes need importFromNokc or are not a character file at all.
            CharacterFormat.NOKC, CharacterFormat.UNKNOWN -> null
        }
    }

    /** Decrypts a `.nokc` file with [passphrase] and reads every character in it with its media. */
    fun importFromNokc(bytes: ByteArray, passphrase: CharArray): ImportResult {
        // At least one byte must follow the header, so a file of exactly 33 bytes is rejected
        // here.
        if (bytes.size <= NOKC_HEADER || !bytes.copyOfRange(0, 4).contentEquals(NOKC_MAGIC)) {
            return ImportResult.Error("This is not a Noko character file.")
        }
        if (bytes[4] != NOKC_VERSION) return ImportResult.Error("This character file was made by a newer version.")
        // Bytes 5 to 20 are the salt and bytes 21 to 32 the IV. Everything after that is
        // ciphertext with the tag at its end.
        val salt = bytes.copyOfRange(5, 21)
        val iv = bytes.copyOfRange(21, NOKC_HEADER)
        val plain = try {
            decrypt(passphrase, salt, iv, bytes.copyOfRange(NOKC_HEADER, bytes.size))
        } catch (e: AEADBadTagException) {
            // A wrong passphrase and altered bytes both fail the tag check.
            return ImportResult.WrongPassphrase
        }
        // This decode runs only after the tag has verified. A failure here therefore means a
        // payload the app cannot read, not a wrong passphrase.
        val payload = runCatching { json.decodeFromString(NokcPayload.serializer(), plain.decodeToString()) }
            .getOrElse { return ImportResult.Error("This character file is damaged.") }
        val decoder = Base64.getDecoder()
        // One bad base64 string in any character fails the whole file, not just that character.
        return runCatching {
            ImportResult.Success(payload.characters.map { c ->
                val e = c.entry
                // gallery is cut to the number of image strings, so metadata never outnumbers
                // galleryBytes. Image strings beyond the metadata still stay in galleryBytes.
                ImportedCharacter(
                    name = e.name,
                    description = e.description,
                    personality = e.personality,
                    scenario = e.scenario,
                    greetingMessage = e.greetingMessage,
                    exampleDialogue = e.exampleDialogue,
                    alternateGreetings = e.alternateGreetings,
                    customModifiers = e.customModifiers,
                    gallery = e.gallery.take(c.galleryBase64.size),
                    galleryBytes = c.galleryBase64.map { decoder.decode(it) },
                    avatarBytes = c.avatarBase64?.let { decoder.decode(it) },
                    wallpaperBytes = c.wallpaperBase64?.let { decoder.decode(it) },
                )
            })
        }.getOrElse { ImportResult.Error("This character file is damaged.") }
    }

    /**
     * The qualified call reaches the package-level function of the same name. An unqualified call
     * here would resolve to this member and recurse.
     */
    suspend fun exportToNokcBytes(entries: List<PersonaEntry>, passphrase: CharArray): ByteArray =
        chat.noko.core.exportToNokcBytes(entries, passphrase)

    /** A media file beside the entries, base64-encoded; null when it is missing or unreadable. */
    fun readFileBase64(fileName: String): String? = runCatching {
        // The path comes from AvatarStorage.getPath, and any exception while resolving or reading
        // it yields null.
        val path = AvatarStorage.getPath(fileName)
        // A return inside the inline runCatching returns from readFileBase64 itself.
        if (!AppPaths.fileSystem.exists(path)) return null
        Base64.getEncoder().encodeToString(AppPaths.fileSystem.read(path) { readByteArray() })
    }.getOrNull()

    /** AES-256-GCM under a PBKDF2-HMAC-SHA256 key from [passphrase]; the tag is appended. */
    fun encrypt(passphrase: CharArray, salt: ByteArray, iv: ByteArray, plaintext: ByteArray): ByteArray =
        cipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv).doFinal(plaintext)

    /**
     * Throws AEADBadTagException when the passphrase, salt, IV or ciphertext differ from those
     * used to encrypt.
     */
    fun decrypt(passphrase: CharArray, salt: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, passphrase, salt, iv).doFinal(ciphertext)

    /**
     * Derives a fresh 256-bit key on every call, so encrypt and decrypt each pay the full PBKDF2
     * cost.
     */
    private fun cipher(mode: Int, passphrase: CharArray, salt: ByteArray, iv: ByteArray): Cipher {
        val spec = PBEKeySpec(passphrase, salt, PBKDF2_ITERATIONS, 256)
        val raw = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Runs even when key derivation throws, clearing the password held by the spec.
            spec.clearPassword()
        }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // GCM is initialised with the caller's IV and a 128-bit tag length; importFromNokc
            // passes a 12-byte IV.
            init(mode, SecretKeySpec(raw, "AES"), GCMParameterSpec(GCM_TAG_BITS, iv))
            // Zeroes the derived key bytes once init has taken the key.
            raw.fill(0)
        }
    }

    // --- cards ---

    private fun parseObject(text: String): JsonObject? =
        runCatching { json.parseToJsonElement(text.trim().removePrefix("\uFEFF")) as? JsonObject }.getOrNull()

    /**
     * A missing key, JSON null and a non-primitive value all read as an empty string, so callers
     * only need to test for blank.
     */
    private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    /** The card fields: `data` for V2/V3 cards, the object itself for V1 cards. */
    private fun tavernData(root: JsonObject): JsonObject? {
        val data = root["data"] as? JsonObject
        return when {
            // By operator precedence, data qualifies with first_mes alone, or with name together
            // with description. Example: a data object holding only name falls through to the root
            // checks below.
            data != null && ("first_mes" in data || "name" in data && "description" in data) -> data
            "first_mes" in root || "char_name" in root -> root
            else -> null
        }
    }

    private fun caiCharacter(root: JsonObject): JsonObject? {
        // The character object may sit at the top level or under info. It counts only when it has
        // a name key.
        val c = (root["character"] as? JsonObject) ?: ((root["info"] as? JsonObject)?.get("character") as? JsonObject)
        return c?.takeIf { "name" in it }
    }

    private fun fromTavern(card: JsonObject, clean: (String) -> String, name: (String) -> String): ImportedCharacter {
        // Array entries that are not strings, or that clean to blank, are dropped.
        val alternates = (card["alternate_greetings"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.let(clean)?.ifBlank { null } }
        // The name falls back to char_name when name is blank.
        return limited(ImportedCharacter(
            name = name(card.str("name").ifBlank { card.str("char_name") }),
            description = clean(card.str("description")),
            personality = clean(card.str("personality")),
            scenario = clean(card.str("scenario")),
            greetingMessage = clean(card.str("first_mes")).ifBlank { null },
            exampleDialogue = clean(card.str("mes_example")).ifBlank { null },
            alternateGreetings = alternates,
        ))
    }

    /**
     * Caps field lengths after cleaning, so removed markup does not count toward the limits. The
     * name is not cut here, and both the count of alternate greetings and each greeting's length
     * are capped.
     */
    private fun limited(c: ImportedCharacter): ImportedCharacter = with(CharacterLimits.ImportChars) {
        c.copy(
            description = c.description.take(DESCRIPTION),
            personality = c.personality.take(PERSONALITY),
            scenario = c.scenario.take(SCENARIO),
            greetingMessage = c.greetingMessage?.take(GREETING),
            exampleDialogue = c.exampleDialogue?.take(EXAMPLE),
            alternateGreetings = c.alternateGreetings.take(ALTERNATE_GREETINGS).map { it.take(GREETING) },
        )
    }

    /** The JSON card of a PNG: a `ccv3` or `chara` tEXt/zTXt/iTXt chunk holding base64 JSON. */
    private fun pngCardJson(bytes: ByteArray): String? {
        // Keyed by keyword, so a later chunk with the same keyword replaces an earlier one.
        val cards = mutableMapOf<String, String>()
        // Starts after the 8-byte signature. Each chunk is a 4-byte big-endian length, a 4-byte
        // type, the data and a 4-byte CRC, which makes 12 bytes beyond the data.
        var pos = 8
        while (pos + 12 <= bytes.size) {
            // The length is assembled big-endian. If its top bit is set the value is negative, and
            // the check below ends the scan.
            val len = ((bytes[pos].toInt() and 0xff) shl 24) or ((bytes[pos + 1].toInt() and 0xff) shl 16) or
                ((bytes[pos + 2].toInt() and 0xff) shl 8) or (bytes[pos + 3].toInt() and 0xff)
            // A chunk that runs past the end stops the scan and keeps the cards found so far.
            if (len < 0 || pos + 12 + len > bytes.size) break
            val type = String(bytes, pos + 4, 4, Charsets.ISO_8859_1)
            val data = bytes.copyOfRange(pos + 8, pos + 8 + len)
            // Inflate or decode errors in one chunk are swallowed, so a broken text chunk does not
            // end the scan.
            runCatching { textChunk(type, data) }.getOrNull()?.let { (keyword, text) ->
                if (keyword == "chara" || keyword == "ccv3") cards[keyword] = text
            }
            if (type == "IEND") break
            // Example: a chunk of length 10 at pos 8 moves pos to 30.
            pos += 12 + len
        }
        // ccv3 wins over chara wherever each chunk appears in the file.
        val encoded = cards["ccv3"] ?: cards["chara"] ?: return null
        // The MIME decoder skips line breaks inside the base64 text. Invalid base64 or a decode
        // error gives null.
        return runCatching { Base64.getMimeDecoder().decode(encoded.trim()).decodeToString() }.getOrNull()
    }

    private fun textChunk(type: String, data: ByteArray): Pair<String, String>? {
        // A result of nul <= 0 covers both a missing separator and an empty keyword.
        val nul = data.indexOf(0)
        if (nul <= 0) return null
        val keyword = String(data, 0, nul, Charsets.ISO_8859_1)
        // tEXt and zTXt text is read as Latin-1 and iTXt text as UTF-8. zTXt skips the compression
        // method byte that follows the separator.
        return when (type) {
            "tEXt" -> keyword to String(data, nul + 1, data.size - nul - 1, Charsets.ISO_8859_1)
            "zTXt" -> keyword to inflate(data.copyOfRange(nul + 2, data.size)).toString(Charsets.ISO_8859_1)
            "iTXt" -> {
                // keyword \0 compressed-flag method language \0 translated \0 text
                val compressed = data.getOrNull(nul + 1) == 1.toByte()
                // p starts at the language tag, past the compression flag and method bytes. Each
                // of the two passes moves p beyond the next zero byte, skipping the language tag
                // and then the translated keyword.
                var p = nul + 3
                repeat(2) { p = data.indexOf(0, p) + 1 }
                if (p <= 0) return null
                val body = data.copyOfRange(p, data.size)
                keyword to (if (compressed) inflate(body) else body).decodeToString()
            }
            else -> null
        }
    }

    /**
     * Linear scan starting at from. It returns -1 when the byte is absent, including when from is
     * already at or past the end.
     */
    private fun ByteArray.indexOf(b: Byte, from: Int = 0): Int {
        for (i in from until size) if (this[i] == b) return i
        return -1
    }

    /**
     * Reads a zlib stream. A corrupt stream throws, and the chunk scan catches it.
     */
    private fun inflate(data: ByteArray): ByteArray = InflaterInputStream(data.inputStream()).readBytes()

    // --- text clean-up ---

    private val TAG = Regex("<[^>]*>")
    /**
     * Iteration follows insertion order, so &amp; is decoded last: "&amp;lt;" becomes "&lt;", not
     * "<".
     */
    private val ENTITIES = mapOf("&nbsp;" to " ", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"", "&#39;" to "'", "&apos;" to "'", "&amp;" to "&")

    /** Drops HTML tags and decodes the common entities; line breaks from <br> and </p> are kept. */
    internal fun stripHtml(text: String): String {
        // Line breaks are inserted before tags are removed, and entities are decoded after that,
        // so an encoded "&lt;b&gt;" survives as text.
        var s = text.replace(Regex("(?i)<br\\s*/?>|</p>"), "\n").replace(TAG, "")
        for ((entity, plain) in ENTITIES) s = s.replace(entity, plain)
        // Example: "a<br><br><br>b" first becomes three newlines, which collapse to one blank line
        // between a and b.
        return s.replace(Regex("[ \\t]+\n"), "\n").replace(Regex("\n{3,}"), "\n\n").trim()
    }

    /** Keeps letters, digits, marks and simple punctuation, with single spaces between words. */
    internal fun tidyName(name: String): String =
        name.filter { it.isLetterOrDigit() || it.isWhitespace() || it in "'-.&" || Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifEmpty { name.trim() }
}
