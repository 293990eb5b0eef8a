/*
 * UI tests for importing characters from raw bytes: a plain card, a passphrase-locked export, an
 * unreadable file and the name-tidying option. Each test feeds bytes to CharacterImportContent or
 * CharacterImportScreen and waits with waitUntil, because detection and preview finish after the
 * first frame. Import results are read back from SettingsManager. Each import test records the
 * character ids that exist beforehand, so the one new entry can be found with single, which also
 * fails if the import saved none or several. ready() must run first, because the expected previews
 * depend on the HTML-strip and name-format policies it turns on.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.AvatarStorage
import chat.noko.core.CharacterCodec
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class CharacterImportScreenTest {
    /**
     * Initialises stored settings and switches on both character policies, so a card's name and
     * HTML are cleaned on import unless a test turns that off.
     */
    private fun ready() = runBlocking {
        SettingsManager.initBasic()
        SettingsManager.initSecure()
        SettingsManager.setCharacterPolicyHtmlStrip(true)
        SettingsManager.setCharacterPolicyFormatName(true)
    }

    @Test
    fun cardIsDetectedPreviewedAndImportedAsACharacter() = runComposeUiTest {
        ready()
        // The card wraps its fields in a spec/data envelope, and its description holds an HTML tag
        // that the strip policy should remove.
        val card = """{"spec":"chara_card_v2","data":{"name":"Juniper Vale","description":"<b>Botanist</b>","first_mes":"Hello"}}"""
        val before = SettingsManager.getEntries(PersonaType.CHARACTER).map { it.id }.toSet()
        var completed = false
        setContent {
            CharacterImportContent(operationId = "t-card", bytes = card.encodeToByteArray(), onComplete = { completed = true }, onBack = {})
        }
        // The card's name appearing means it was detected and parsed into a preview, and only then
        // is the import button there.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Juniper Vale")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Import 1 character").performClick()
        waitUntil(timeoutMillis = 5_000) { completed }
        val saved = SettingsManager.getEntries(PersonaType.CHARACTER).single { it.id !in before }
        assertEquals("Juniper Vale", saved.name)
        // Strip-HTML is on by default, so the tags are gone from the stored description.
        assertEquals("Botanist" to "Hello", saved.description to saved.greetingMessage)
    }

    @Test
    fun encryptedFileRejectsAWrongPassphraseThenImportsWithItsAvatar() = runComposeUiTest {
        ready()
        val file = runBlocking {
            // The avatar's stored file name is what the exported entry points to, so the export
            // can carry the image bytes.
            val avatar = AvatarStorage.saveBytes(byteArrayOf(4, 2), "nk1")
            val entry = PersonaEntry(id = "nk1", type = PersonaType.CHARACTER, name = "Orrin Lake", avatarFileName = avatar)
            // The export is locked with a passphrase, and the screen must ask for it before
            // anything can be previewed.
            CharacterCodec.exportToNokcBytes(listOf(entry), "right pass".toCharArray())
        }
        val before = SettingsManager.getEntries(PersonaType.CHARACTER).map { it.id }.toSet()
        var completed = false
        setContent { CharacterImportContent(operationId = "t-nokc", bytes = file, onComplete = { completed = true }, onBack = {}) }
        // A text field appearing is the sign that the file was recognised as locked.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

        onNode(hasSetTextAction()).performTextInput("wrong")
        onNodeWithText("Unlock").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Wrong passphrase", substring = true, ignoreCase = true)).fetchSemanticsNodes().isNotEmpty() }

        // This unlock succeeds only if the field no longer holds "wrong", since performTextInput
        // inserts text rather than replacing it.
        onNode(hasSetTextAction()).performTextInput("right pass")
        onNodeWithText("Unlock").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Orrin Lake")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Import 1 character").performClick()
        waitUntil(timeoutMillis = 5_000) { completed }
        // The avatar travels with the character and is stored under the new entry.
        val saved = SettingsManager.getEntries(PersonaType.CHARACTER).single { it.id !in before }
        // The bytes are compared by content, so this proves the image was copied into storage
        // under the imported entry.
        assertContentEquals(byteArrayOf(4, 2), runBlocking { AvatarStorage.readBytes(saved.avatarFileName!!) })
    }

    @Test
    fun unreadableFileShowsTheErrorAndBackLeaves() = runComposeUiTest {
        ready()
        var left = false
        setContent {
            // The outer screen is used here, unlike the other tests, so its error view and Back
            // button are the ones exercised.
            CharacterImportScreen(operationId = "t-bad", bytes = "not a card".encodeToByteArray(), onBack = { left = true })
        }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("isn't a character format", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Back").performClick()
        waitUntil(timeoutMillis = 5_000) { left }
    }

    @Test
    fun nameOptionReparsesThePreviewAndBecomesTheDefault() = runComposeUiTest {
        ready()
        // A card with no spec envelope and decorative characters around the name; with name
        // formatting on, the preview shows plain "Nova".
        val card = """{"name":"★Nova★","description":"Pilot","first_mes":"Hi"}"""
        setContent { CharacterImportContent(operationId = "t-opt", bytes = card.encodeToByteArray(), onComplete = {}, onBack = {}) }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Nova")).fetchSemanticsNodes().isNotEmpty() }
        // Turning the option off re-parses the same bytes, so the untouched name appears in the
        // preview.
        onNodeWithText("Tidy up names").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("★Nova★")).fetchSemanticsNodes().isNotEmpty() }
        // The choice is also saved as the stored setting that later imports start from.
        waitUntil(timeoutMillis = 5_000) { !SettingsManager.isCharacterFormatNameEnabled() }
    }
}
