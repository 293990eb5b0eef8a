/*
 * Drives PersonaListScreen over two seeded personas: a search narrows the list, a tap reports the
 * entry's id through onEdit, and a long press, delete and confirm remove it from SettingsManager.
 * The surviving entry is deleted afterwards so the shared data folder is left as found.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class PersonaListScreenTest {
    @Test
    fun personasAreSearchedOpenedAndDeleted() {
        runBlocking {
            SettingsManager.initBasic()
            SettingsManager.initSecure()
            SettingsManager.saveEntry(PersonaEntry(id = "p-ada", type = PersonaType.PERSONA, name = "Ada Vale"))
            SettingsManager.saveEntry(PersonaEntry(id = "p-bram", type = PersonaType.PERSONA, name = "Bram Stone"))
        }
        runComposeUiTest {
            val edited = mutableListOf<String>()
            setContent {
                PersonaListScreen(type = PersonaType.PERSONA, onBack = {}, onEdit = { edited += it }, onCreate = {})
            }
            onNodeWithContentDescription("Search personas").performClick()
            // onNode needs exactly one text field, which is the search field opened by the click
            // above.
            onNode(hasSetTextAction()).performTextInput("bram")
            waitForIdle()
            // "Ada Vale" must leave the list; the query is lower case while the name is
            // capitalised.
            onNodeWithText("Ada Vale").assertDoesNotExist()
            onNodeWithText("Bram Stone").performClick()
            waitForIdle()
            // A plain tap only reports the id; nothing is deleted yet.
            assertEquals(listOf("p-bram"), edited)

            // Long press selects; the bar's delete asks once, then removes the entry.
            onNodeWithText("Bram Stone").performTouchInput { longClick() }
            // The bar label carries the selection count, here one selected entry.
            onNodeWithText("Delete (1)").performClick()
            // Several nodes can read exactly "Delete", and the last one is taken as the
            // confirmation button.
            onAllNodesWithText("Delete").onLast().performClick()
            waitUntil(timeoutMillis = 5_000) {
                SettingsManager.getEntries(PersonaType.PERSONA).none { it.id == "p-bram" }
            }
            // Only ids starting with "p-" are compared, so personas other tests keep in the shared
            // data folder don't matter.
            assertEquals(listOf("p-ada"), SettingsManager.getEntries(PersonaType.PERSONA).map { it.id }.filter { it.startsWith("p-") })
        }
        // Other tests share the data folder.
        runBlocking { SettingsManager.deleteEntry("p-ada") }
    }
}
