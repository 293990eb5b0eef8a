/*
 * Compose UI tests that render pieces of the character editor over a CharacterDraft and check both
 * what is shown and what is written back into the draft or gallery list. The Section helper wraps
 * CharacterSectionBody with empty callbacks, so a test wires up only the custom-block callback it
 * asserts on. The text-field tests type one character per call, so the editor's per-keystroke
 * limits and parsing run on every character, not once on a pasted string.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.model.BlockStyle
import chat.noko.model.CharacterImage
import chat.noko.model.CustomModifier
import chat.noko.ui.components.CharacterDraft
import chat.noko.ui.components.CharacterDraftSnapshot
import chat.noko.ui.components.CharacterGalleryEditor
import chat.noko.ui.components.CharacterHub
import chat.noko.ui.components.CharacterSection
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class CharacterEditorSectionsTest {
    /**
     * Every path and callback is null or a no-op, so a section renders from the draft alone;
     * onBlock receives the position of the custom block that was opened.
     */
    @Composable
    private fun Section(section: CharacterSection, draft: CharacterDraft, onBlock: (Int) -> Unit = {}) =
        CharacterSectionBody(
            section = section, draft = draft, avatarPath = null, wallpaperPath = null,
            onPickWallpaper = {}, onRemoveWallpaper = {}, onCustomModifierSelected = onBlock,
            onAddCustomModifier = {}, onPickGalleryImage = {}, onMediaSlotSelected = {},
        )

    @Test
    fun firstMessageShowsTheGreetingPreviewWithNamesFilledIn() = runComposeUiTest {
        // The preview fills {{char}} from the draft's name, and {{user}} comes out as "You" with
        // nothing else set.
        val draft = CharacterDraft(CharacterDraftSnapshot(name = "Mira", greeting = "{{char}} waves at {{user}}."))
        setContent { Section(CharacterSection.FIRST_MESSAGE, draft) }
        onNodeWithText("Mira waves at You.").assertExists()
    }

    @Test
    fun customBlocksAreListedAndOpenByPosition() = runComposeUiTest {
        // The first block is CHIP-styled and is listed as "Chip"; the second has a label of a
        // single space, which the list must treat as blank and show as "Untitled block".
        val blocks = listOf(CustomModifier("mood", "Mood", "One word.", BlockStyle.CHIP), CustomModifier("aside", " ", "An aside."))
        val draft = CharacterDraft(CharacterDraftSnapshot(customModifiers = blocks))
        var opened = -1
        setContent { Section(CharacterSection.MODIFIERS, draft) { opened = it } }
        onNodeWithText("Chip").assertExists()
        // The click reports the block's index in the list, 1 here, not its tag.
        onNodeWithText("Untitled block").performClick()
        assertEquals(1, opened)
    }

    @Test
    fun nameIsCappedByCodepointsAndByServerBytes() = runComposeUiTest {
        val draft = CharacterDraft(CharacterDraftSnapshot())
        setContent { CharacterHub(draft, hasWallpaper = false, avatarFileName = null, avatarPreviewBytes = null, onAvatarClick = {}, onOpen = {}) }
        // The first node that accepts text input is taken to be the name field.
        val field = onAllNodes(hasSetTextAction()).onFirst()
        // 40 codepoints at most, even though 50 ASCII letters fit in the 80-byte budget.
        "a".repeat(50).forEach { field.performTextInput(it.toString()) }
        assertEquals(40, draft.name.length)
        // The draft is cleared so that the byte-budget check starts from an empty name.
        draft.name = ""
        // Three bytes each: the 80-byte budget stops at 26 before the codepoint cap.
        "日".repeat(30).forEach { field.performTextInput(it.toString()) }
        // 26 characters of three bytes each make 78 bytes, and a 27th would reach 81, over the
        // 80-byte budget.
        assertEquals(26, draft.name.length)
    }

    @Test
    fun galleryKeywordsKeepTypedCommas() = runComposeUiTest {
        // The gallery is a snapshot state list, so the editor recomposes when onChange replaces an
        // image.
        val gallery = mutableStateListOf(CharacterImage(fileName = "missing.jpg", name = "Storm"))
        setContent { CharacterGalleryEditor(gallery, onChange = { index, image -> gallery[index] = image }, onRemove = {}, onAdd = {}) }
        val field = onNodeWithText("Keywords (comma separated)")
        "storm, thunder".forEach { field.performTextInput(it.toString()) }
        // Once typed, the text is split on the comma and each keyword is trimmed, giving two clean
        // entries.
        assertEquals(listOf("storm", "thunder"), gallery.single().keywords)
    }
}
