/*
 * Drives ChatScreen in Compose UI tests against a StubBackend that is started when the class is
 * constructed. One test flips the reasoning setting through the chat settings sheet. The other
 * sends a typed message and waits for the streamed reply. Each test seeds SettingsManager, and
 * AuthManager where it is needed, inside runBlocking before runComposeUiTest composes the screen,
 * so the screen starts from known stored values. The after-test hook clears the base-URL property
 * and stops the backend.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.stubs.StubBackend
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class ChatScreenTest {
    /**
     * The backend is started in the field initializer, so each test instance owns one, and stop()
     * ends it after that instance's test.
     */
    private val stub = StubBackend().start()

    @AfterTest fun stop() {
        // Clearing the property keeps a later test from reaching the address of a backend that has
        // already been stopped.
        System.clearProperty("noko.llm.base")
        stub.stop()
    }

    @Test
    fun theSettingsSheetSwitchesReasoningForTheChats() {
        runBlocking {
            SettingsManager.initBasic()
            // Starting from false means only the clicks below can make the final wait succeed.
            SettingsManager.setReasoningEnabled(false)
        }
        runComposeUiTest {
            setContent { ChatScreen() }
            onNodeWithContentDescription("Chat settings").performClick()
            // The sheet opens asynchronously, so the test waits for the Modifiers entry to be
            // composed before clicking it; onFirst tolerates the label appearing more than once.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Modifiers")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Modifiers")).onFirst().performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Reasoning")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Reasoning")).onFirst().performClick()
            // The test passes once the stored flag reads true within five seconds; otherwise
            // waitUntil throws a timeout and the test fails.
            waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.reasoningEnabled.first() } }
        }
    }

    @Test
    fun typingAMessageAndPressingSendStreamsTheCharactersReply() {
        runBlocking {
            // Signed out, with the user's own key, against the stand-in's OpenRouter-style endpoint.
            System.setProperty("noko.llm.base", stub.llmBase)
            // AuthManager is initialised before signOut so that the sign-out acts on a ready
            // manager and the chat takes the user-key path.
            AuthManager.init()
            AuthManager.signOut()
            SettingsManager.initBasic()
            SettingsManager.initSecure()
            // The greeting is the text the first wait looks for, which shows the selected
            // character was loaded into the new chat.
            SettingsManager.saveEntry(
                PersonaEntry(id = "mira", type = PersonaType.CHARACTER, name = "Mira", greetingMessage = "Hello, traveller."),
            )
            SettingsManager.setSelectedCharacterId("mira")
            SettingsManager.setSelectedModel("stub/storyteller-small")
            SettingsManager.setApiKey("sk-own-key")
        }
        runComposeUiTest {
            setContent { ChatScreen() }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Hello, traveller.")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("chat_input").performTextInput("The lighthouse keeper waves")
            onNodeWithTag("chat_send").performClick()
            waitUntil(timeoutMillis = 10_000) {
                // substring = true lets the match hit the reply bubble while the streamed text may
                // still carry more around it; the expected text echoes the exact input typed
                // above.
                onAllNodes(hasText("Mira tilts their head. You said: \"The lighthouse keeper waves\"", substring = true))
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
