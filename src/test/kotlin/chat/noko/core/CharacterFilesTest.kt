/*
 * Tests the character file codec. A character with an avatar and gallery is stored, exported to
 * NOKC under a passphrase and imported back. Corrupted or wrong-passphrase files must give the
 * right failure. Tavern cards in PNG and JSON and Character.AI JSON are built by hand and imported
 * with and without clean-up.
 */
package chat.noko.core

import chat.noko.core.CharacterCodec.CharacterFormat
import chat.noko.core.CharacterCodec.ImportResult
import chat.noko.model.CharacterImage
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlinx.coroutines.runBlocking
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class CharacterFilesTest {
    @Test
    fun characterIsExportedToNokcAndImportedBackWhole(): Unit = runBlocking {
        // The returned file name, not the id, is what the entry refers to.
        val avatar = AvatarStorage.saveBytes(byteArrayOf(9, 8, 7), "exp1")
        val pic = AvatarStorage.saveGalleryBytes(byteArrayOf(5, 5), "g1")
        val entry = PersonaEntry(
            id = "exp1", type = PersonaType.CHARACTER, name = "Mira", description = "A guide",
            greetingMessage = "Hello {{user}}", alternateGreetings = listOf("Hey"), avatarFileName = avatar,
            gallery = listOf(
                CharacterImage(id = "g1", fileName = pic, name = "smile", keywords = listOf("happy")),
                CharacterImage(id = "g2", fileName = "scene_g2_missing.jpg", name = "gone"),
            ),
        )
        val file = CharacterCodec.exportToNokcBytes(listOf(entry), "correct horse".toCharArray())
        assertEquals(CharacterFormat.NOKC, CharacterCodec.detectFormat(file))

        // Importing with the same passphrase must succeed and give back exactly one character.
        val ok = assertIs<ImportResult.Success>(CharacterCodec.importFromNokc(file, "correct horse".toCharArray()))
        val ch = ok.characters.single()
        assertEquals(listOf("Mira", "A guide", "Hello {{user}}"), listOf(ch.name, ch.description, ch.greetingMessage))
        // The avatar comes back as bytes, not as a file name.
        assertContentEquals(byteArrayOf(9, 8, 7), ch.avatarBytes)
        // The unreadable image is left out of both lists, so images and bytes stay paired.
        assertEquals(listOf("smile"), ch.gallery.map { it.name })
        assertContentEquals(byteArrayOf(5, 5), ch.galleryBytes.single())

        // A wrong passphrase is reported as its own result, not as a generic error.
        assertEquals(ImportResult.WrongPassphrase, CharacterCodec.importFromNokc(file, "wrong".toCharArray()))
        // Works on a copy so later checks still use the intact file. Changing the last byte must
        // be reported the same way as a wrong passphrase.
        val tampered = file.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertEquals(ImportResult.WrongPassphrase, CharacterCodec.importFromNokc(tampered, "correct horse".toCharArray()))
        // A file cut to its first 20 bytes gives an Error, not WrongPassphrase.
        assertIs<ImportResult.Error>(CharacterCodec.importFromNokc(file.copyOf(20), "correct horse".toCharArray()))
        // Changing the byte at index 4 also gives an Error.
        assertIs<ImportResult.Error>(CharacterCodec.importFromNokc(file.copyOf().also { it[4] = 9 }, "correct horse".toCharArray()))
    }

    /**
     * The card text is the keyword, a zero separator byte and the Base64 of the JSON.
     */
    private fun pngWithCard(json: String): ByteArray =
        pngWithText("tEXt", "chara".toByteArray() + 0 + Base64.getEncoder().encode(json.toByteArray()))

    /**
     * Builds a minimal file with one text chunk and a closing IEND chunk behind a fixed eight-byte
     * prefix.
     */
    private fun pngWithText(textType: String, text: ByteArray): ByteArray {
        fun chunk(type: String, data: ByteArray): ByteArray {
            // Each chunk is a four-byte big-endian length, the type's bytes, the data and four
            // zero bytes. For example, 300 data bytes give length bytes 0, 0, 1, 44.
            val len = data.size
            return byteArrayOf((len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()) +
                type.toByteArray() + data + ByteArray(4)
        }
        return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk(textType, text) + chunk("IEND", ByteArray(0))
    }

    @Test
    fun otherCharacterFormatsImport() {
        // The name has stars, edge spaces and runs of spaces, and the description has markup and
        // an escaped ampersand. The example field is empty, and one alternate greeting is blank.
        val card = """{"spec":"chara_card_v2","data":{"name":" ★Réve  the   Bold★ ","description":"<p>Tall &amp; kind</p>","first_mes":"Hi","mes_example":"","alternate_greetings":["Yo",""]}}"""
        val png = pngWithCard(card)
        assertEquals(CharacterFormat.TAVERN_PNG, CharacterCodec.detectFormat(png))
        // With both clean-up options on, the name is trimmed, stripped of its stars and given
        // single spaces. The description loses its tags and has its entity decoded.
        val fromPng = assertIs<ImportResult.Success>(CharacterCodec.importExternal(png, stripHtml = true, formatName = true)).characters.single()
        assertEquals(listOf("Réve the Bold", "Tall & kind", "Hi"), listOf(fromPng.name, fromPng.description, fromPng.greetingMessage))
        // The blank alternate greeting is dropped.
        assertEquals(listOf("Yo"), fromPng.alternateGreetings)
        // The empty example field becomes null.
        assertNull(fromPng.exampleDialogue)
        // For a PNG card, the avatar is the whole PNG file.
        assertContentEquals(png, fromPng.avatarBytes)
        // A compressed card chunk that ends right after its keyword is no card, and no crash.
        val cut = pngWithText("zTXt", "chara".toByteArray() + 0)
        assertEquals(CharacterFormat.UNKNOWN, CharacterCodec.detectFormat(cut))
        // Forcing the PNG format on that chunk still gives an Error, not an exception.
        assertIs<ImportResult.Error>(CharacterCodec.importExternal(cut, true, true, CharacterFormat.TAVERN_PNG))

        val json = card.toByteArray()
        assertEquals(CharacterFormat.TAVERN_JSON, CharacterCodec.detectFormat(json))
        // With clean-up off, the markup and the escaped ampersand stay as written.
        val raw = assertIs<ImportResult.Success>(CharacterCodec.importExternal(json, stripHtml = false, formatName = false)).characters.single()
        assertEquals("<p>Tall &amp; kind</p>", raw.description)

        // In this format the title becomes the description and the definition becomes the example
        // dialogue.
        val cai = """{"info":{"character":{"name":"Sol","title":"Sun","greeting":"Morning","definition":"{{char}}: hi"}}}""".toByteArray()
        assertEquals(CharacterFormat.CHARACTER_AI_JSON, CharacterCodec.detectFormat(cai))
        val sol = assertIs<ImportResult.Success>(CharacterCodec.importExternal(cai, true, true)).characters.single()
        assertEquals(listOf("Sol", "Sun", "Morning", "{{char}}: hi"), listOf(sol.name, sol.description, sol.greetingMessage, sol.exampleDialogue))

        assertEquals(CharacterFormat.UNKNOWN, CharacterCodec.detectFormat("""{"foo":1}""".toByteArray()))
        // Bytes that are not JSON give null rather than an Error.
        assertNull(CharacterCodec.importExternal("hello".toByteArray(), true, true))
        // Forcing the Tavern JSON format on an empty object gives an Error.
        assertIs<ImportResult.Error>(CharacterCodec.importExternal("{}".toByteArray(), true, true, CharacterFormat.TAVERN_JSON))
    }
}
