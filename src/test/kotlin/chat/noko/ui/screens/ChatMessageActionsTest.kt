/*
 * End-to-end tests of the chat screen's message actions, run signed in against StubBackend. signIn
 * points the app's server and model-endpoint system properties at the stub, logs in, saves the
 * character "mira" with a greeting and one gallery image, and selects the "selkie" model; stop
 * puts those settings and properties back. As the assertions show, the stub answers a message by
 * asking about its last word, so "The lighthouse keeper waves" gets "Tell me more about waves?".
 * With the "orca" model it returns a refusal that mentions Halo. Each test sends through say(),
 * which waits for the greeting so the input is on screen.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.model.CharacterImage
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.stubs.StubBackend
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The message actions and the reply's look on the chat screen, signed in against the stand-in backend. */
@OptIn(ExperimentalTestApi::class)
class ChatMessageActionsTest {
    /**
     * The stub starts when the test object is built and is stopped in stop().
     */
    private val stub = StubBackend().start()
    /**
     * The property values from before the test, written back in stop().
     */
    private val savedServer = System.getProperty("noko.api.server")
    private val savedLlm = System.getProperty("noko.llm.base")

    @BeforeTest fun signIn() = runBlocking {
        System.setProperty("noko.api.server", stub.baseUrl)
        System.setProperty("noko.llm.base", stub.llmBase)
        AuthManager.init()
        AuthManager.devLogin("marin")
        SettingsManager.initBasic()
        SettingsManager.initSecure()
        SettingsManager.saveEntry(
            PersonaEntry(
                id = "mira", type = PersonaType.CHARACTER, name = "Mira", greetingMessage = "Hello, traveller.",
                gallery = listOf(CharacterImage(fileName = "", name = "Beach", keywords = listOf("sand"), url = "${stub.baseUrl}/files/beach")),
            ),
        )
        SettingsManager.setSelectedCharacterId("mira")
        // The stub's answers depend on the model id, and tests that switch to "orca" rely on this
        // default to be restored.
        SettingsManager.setSelectedModel("selkie")
        SettingsManager.setWarnShortFirstMessage(false)
        // No tour is pending, so no tour overlay covers the controls the tests click; the tour
        // test sets its own.
        SettingsManager.clearAllToursPending()
    }

    @AfterTest fun stop() = runBlocking {
        SettingsManager.setSelectedModel("selkie")
        SettingsManager.setReasoningEnabled(false)
        SettingsManager.setWarnShortFirstMessage(true)
        // A sent message marks a chat in progress, which locks the chat settings sheet's replies.
        SettingsManager.setMidChatActive(false)
        AuthManager.signOut()
        System.setProperty("noko.api.server", savedServer)
        System.setProperty("noko.llm.base", savedLlm)
        stub.stop()
    }

    /**
     * Matches a substring, so a phrase inside a longer streamed reply counts once it appears.
     */
    private fun ComposeUiTest.await(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.say(text: String) {
        await("Hello, traveller.")
        onNodeWithTag("chat_input").performTextInput(text)
        onNodeWithTag("chat_send").performClick()
    }

    @Test
    fun continueAsksTheCharacterToGoOnAfterItsLastReply() = runComposeUiTest {
        setContent { ChatScreen() }
        say("The lighthouse keeper waves")
        await("Tell me more about waves?")
        // Continue sends no user text, and the request ends with a nudge to carry on, which the
        // stub quotes back.
        onNodeWithTag("chat_continue").performClick()
        // The stand-in answers the continue nudge the request ended with.
        await("You said: \"Continue your last message")
    }

    @Test
    fun retryStreamsTheReplyAgainAfterItFailed() = runComposeUiTest {
        // With "orca" the first reply fails, which leaves the retry control showing.
        runBlocking { SettingsManager.setSelectedModel("orca") }
        setContent { ChatScreen() }
        say("The lighthouse keeper waves")
        await("Orca is part of Halo")
        // The model is switched back before retrying, so the second attempt gets a normal reply.
        runBlocking { SettingsManager.setSelectedModel("selkie") }
        onNodeWithTag("chat_retry").performClick()
        await("Tell me more about waves?")
    }

    @Test
    fun rewindDropsEveryMessageAfterTheChosenOne() = runComposeUiTest {
        setContent { ChatScreen() }
        say("The lighthouse keeper waves")
        await("Tell me more about waves?")
        // Greeting, the user's message, the reply: rewind to the user's message.
        onAllNodesWithTag("chat_message_more")[1].performClick()
        onNodeWithText("Rewind to here").performClick()
        // Rewinding removes the reply, and that is awaited before the remaining messages are
        // checked.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Tell me more", substring = true)).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("The lighthouse keeper waves").assertExists()
        // The last message is now the user's, so the screen offers a retry for the missing reply.
        onNodeWithTag("chat_retry").assertExists()
    }

    @Test
    fun aReportNeedsAReasonKeepsItsErrorAndIsSentWithTheReply() = runComposeUiTest {
        setContent { ChatScreen() }
        say("The lighthouse keeper waves")
        await("Tell me more about waves?")
        // Index 2 is the character's reply, after the greeting and the user's message.
        onAllNodesWithTag("chat_message_more")[2].performClick()
        onNodeWithText("Report").performClick()
        // Sending stays disabled until a reason is typed.
        onNodeWithTag("chat_report_send").assertIsNotEnabled()
        onNodeWithTag("chat_report_reason").performTextInput("It only repeats me")
        // Signed out, the report fails and the dialog stays with the error.
        runBlocking { AuthManager.signOut() }
        onNodeWithTag("chat_report_send").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("chat_report_error").fetchSemanticsNodes().isNotEmpty() }
        runBlocking { AuthManager.devLogin("marin") }
        onNodeWithTag("chat_report_send").performClick()
        // The reason field going away means the dialog closed after a successful send.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("chat_report_reason").fetchSemanticsNodes().isEmpty() }
        // The stub records each report as model, message content and reason.
        val (model, content, reason) = stub.messageReports.single()
        assertEquals("selkie", model)
        // Only the end of the content is checked, since it may carry text before the reply.
        assertTrue(content.endsWith("Tell me more about waves?"), content)
        assertEquals("It only repeats me", reason)
    }

    @Test
    fun reasoningStreamsIntoASectionThatFoldsAndOpensOnTap() = runComposeUiTest {
        runBlocking { SettingsManager.setReasoningEnabled(true) }
        setContent { ChatScreen() }
        say("The lighthouse keeper waves")
        await("Tell me more about waves?")
        // The reasoning section is labelled with how long the model thought once the reply is
        // done.
        await("Thought for")
        // When reasoning finishes, the section folds and its text leaves the tree.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag("chat_reasoning_text").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Thought for", substring = true).performClick()
        // The stub's reasoning counts the words of the user's message: "The lighthouse keeper
        // waves" has 4.
        await("The message has 4 words")
    }

    @Test
    fun aGalleryImageTheReplySharesShowsInTheBubble() = runComposeUiTest {
        setContent { ChatScreen() }
        say("We stand on the warm sand")
        await("Tell me more about sand?")
        onNodeWithContentDescription("Open image").assertExists()
        // The shared image's tag is not left in the reply as a block of text.
        onNodeWithText("Beach").assertDoesNotExist()
    }

    @Test
    fun aStreamedReplyIsRevealedToItsLastCharacter() = runComposeUiTest {
        // Paced, so the reply is on screen while it streams.
        stub.streamPaceMs = 30
        setContent { ChatScreen() }
        say("The lighthouse keeper waves")
        // The streamed text eases in; its final question mark must show too.
        await("Tell me more about waves?")
    }

    @Test
    fun aReplyRefusedForThePlanShowsTheCapabilityNoticeUntilItIsHandled() = runComposeUiTest {
        // The plan does not cover "orca", so the reply is refused with a notice instead of an
        // error.
        runBlocking { SettingsManager.setSelectedModel("orca") }
        var billingOpened = false
        setContent { ChatScreen(onBillingRequested = { billingOpened = true }) }
        say("The lighthouse keeper waves")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("chat_capability_notice").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Get Halo").performClick()
        assertTrue(billingOpened)
        // Handling the notice by opening billing also removes it.
        onNodeWithTag("chat_capability_notice").assertDoesNotExist()
    }

    @Test
    fun dontShowAgainTurnsTheShortFirstMessageWarningOff() = runComposeUiTest {
        // signIn turns the warning off, so this test turns it back on to see it.
        runBlocking { SettingsManager.setWarnShortFirstMessage(true) }
        setContent { ChatScreen() }
        // A one-word first message is short enough to trigger the warning.
        say("hi")
        await("That's a short first message")
        onNodeWithText("Don't show this again").performClick()
        // The message goes out only after "Send anyway", and the stub's reply proves it was sent.
        onNodeWithText("Send anyway").performClick()
        await("Tell me more about hi?")
        // The checkbox has turned the stored setting off, not just this one warning.
        assertFalse(runBlocking { SettingsManager.warnShortFirstMessage.first() })
    }

    @Test
    fun thePendingChatTourShowsAndFinishingItClearsOnlyTheChatLeg() = runComposeUiTest {
        // Marks every tour leg pending, so the chat screen's tour starts on open.
        runBlocking { SettingsManager.setToursPending() }
        setContent { ChatScreen() }
        await("Shape the story")
        onNodeWithText("Next").performClick()
        onNodeWithText("Got it").performClick()
        // Finishing the chat tour clears its own flag.
        waitUntil(timeoutMillis = 5_000) { !runBlocking { SettingsManager.tourChatPending.first() } }
        // The explore leg stays pending, so finishing one leg leaves the others alone.
        assertTrue(runBlocking { SettingsManager.tourExplorePending.first() })
        // Clears the flags again so later tests start with no tours.
        runBlocking { SettingsManager.clearAllToursPending() }
    }
}
