/*
 * Runs the explore tab against a StubBackend. It taps the "Pip" card, presses Start chat, and
 * checks two things: the callback gets the card id, and the character is saved locally as "Pip".
 * Sign-in and store setup run in runBlocking before composing. The @AfterTest hook signs out,
 * clears the server property and stops the backend that the field initialiser started.
 */
package chat.noko.ui.screens.explore

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.model.PersonaType
import chat.noko.stubs.StubBackend
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class ExploreTabTest {
    private val stub = StubBackend().start()

    @AfterTest fun stop() {
        runBlocking { AuthManager.signOut() }
        System.clearProperty("noko.api.server")
        stub.stop()
    }

    @Test
    fun openingACardAndStartingAChatAdoptsTheCharacter() {
        runBlocking {
            System.setProperty("noko.api.server", stub.baseUrl)
            AuthManager.init()
            AuthManager.devLogin("explorer")
            SettingsManager.initBasic()
            SettingsManager.initSecure()
            // Clears any pending explore tour before the tab is composed.
            SettingsManager.clearTourExplorePending()
        }
        var started: String? = null
        runComposeUiTest {
            setContent { ExploreTab(onStartChat = { started = it }) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Pip")).fetchSemanticsNodes().isNotEmpty() }
            // onFirst because the name can match more than one node.
            onAllNodes(hasText("Pip")).onFirst().performClick()
            // The card loads off the UI thread while the destinations cross-fade.
            waitUntil(timeoutMillis = 10_000) {
                // Steps the test clock 100 ms on each poll, so the cross-fade can progress while
                // the card loads.
                mainClock.advanceTimeBy(100)
                onAllNodes(hasText("Start chat")).fetchSemanticsNodes().isNotEmpty()
            }
            onAllNodes(hasText("Start chat")).onFirst().performScrollTo().performClick()
            // The clock is stepped here too, so the press can complete while the test waits for
            // the callback.
            waitUntil(timeoutMillis = 10_000) { mainClock.advanceTimeBy(100); started != null }
        }
        assertEquals("c_pip", started)
        // Saved under the card's id, so adoption keeps the server id rather than minting a new
        // one.
        assertEquals("Pip", SettingsManager.getEntries(PersonaType.CHARACTER).single { it.id == "c_pip" }.name)
    }
}
