/*
 * Creates a persona through PersonaEditScreen and checks that SettingsManager stores exactly one
 * entry with the typed name, then deletes it.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.action_done
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getString

@OptIn(ExperimentalTestApi::class)
class PersonaEditScreenTest {
    @Test
    fun creatingPersonaStoresIt() {
        val done = runBlocking {
            SettingsManager.initBasic()
            SettingsManager.initSecure()
            // The done label is read from the string resource, so the click follows whatever text
            // the resources supply.
            getString(Res.string.action_done)
        }
        runComposeUiTest {
            var closed = false
            setContent { PersonaEditScreen(type = PersonaType.PERSONA, editId = null, onBack = { closed = true }) }
            // The first node with a text action is taken to be the name field.
            onAllNodes(hasSetTextAction()).onFirst().performTextInput("Nova Quill")
            onNodeWithText(done).performClick()
            waitUntil(timeoutMillis = 5_000) { closed }
        }
        // Filtering by name picks out this test's entry from any personas already in the shared
        // data folder.
        val stored = runBlocking { SettingsManager.personas.first() }.filter { it.name == "Nova Quill" }
        // Exactly one means a single save on done, not a duplicate.
        assertTrue(stored.size == 1)
        // Other tests share the data folder.
        runBlocking { SettingsManager.deleteEntry(stored.single().id) }
    }
}
