/*
 * Tests of who speaks in a chat, scene suggestions, display settings and the send button's long
 * press. setUp signs out and uses the user's own API key against the stub's model endpoint, saves
 * two characters and two personas plus any extras, and selects the first extra character or else
 * Quill, with Ann as persona. Settings are written before runComposeUiTest starts, so the screen
 * reads them when it first composes. One test skips the UI and drives ChatSessionController
 * directly, with no-op store, settings and haptics and a stream that records the request. stop
 * resets every setting a test may change and clears the two system properties.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.AgeBracket
import chat.noko.core.BreakReminder
import chat.noko.core.ChatHaptics
import chat.noko.core.ChatSessionController
import chat.noko.core.ChatSessionSettings
import chat.noko.core.ChatSessionStore
import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager
import chat.noko.core.StreamCompleteNotifier
import chat.noko.core.api.ErrorCopy
import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import chat.noko.model.BlockStyle
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.CustomModifier
import chat.noko.model.ModifierConstraint
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.api.ChatRequest
import chat.noko.stubs.StubBackend
import chat.noko.ui.ChatAction
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Who speaks in a chat, its scene, how it is shown, and the send button's long press. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class ChatPeopleAndDisplayTest {
    /**
     * Started when the test object is built and stopped in stop().
     */
    private val stub = StubBackend().start()
    /**
     * The two characters greet with distinct lines, so a test can tell which chat is open.
     */
    private val quill = PersonaEntry(id = "pd-quill", type = PersonaType.CHARACTER, name = "Quill", greetingMessage = "Quill here.")
    private val ren = PersonaEntry(id = "pd-ren", type = PersonaType.CHARACTER, name = "Ren", greetingMessage = "Ren at your service.")
    /**
     * Two personas, so a test can switch from the selected Ann to Bea.
     */
    private val ann = PersonaEntry(id = "pd-ann", type = PersonaType.PERSONA, name = "Ann")
    private val bea = PersonaEntry(id = "pd-bea", type = PersonaType.PERSONA, name = "Bea")

    /** Signed out, with the user's own key, against the stand-in's OpenRouter-style endpoint. */
    private fun setUp(vararg extra: PersonaEntry) = runBlocking {
        System.setProperty("noko.api.server", stub.baseUrl)
        System.setProperty("noko.llm.base", stub.llmBase)
        AuthManager.init()
        AuthManager.signOut()
        SettingsManager.initBasic()
        SettingsManager.initSecure()
        (listOf(quill, ren, ann, bea) + extra).forEach { SettingsManager.saveEntry(it) }
        // An extra character passed to setUp becomes the chat's character instead of Quill.
        SettingsManager.setSelectedCharacterId(extra.firstOrNull { it.type == PersonaType.CHARACTER }?.id ?: quill.id)
        SettingsManager.setSelectedPersonaId(ann.id)
        SettingsManager.setSelectedModel("stub/storyteller-small")
        // An API key and a provider-prefixed model id, used while signed out.
        SettingsManager.setApiKey("sk-own-key")
        SettingsManager.setWarnShortFirstMessage(false)
    }

    @AfterTest fun stop() {
        runBlocking {
            AuthManager.signOut()
            SettingsManager.setWarnShortFirstMessage(true)
            SettingsManager.setRememberChatPersona(false)
            // No persona stays chosen for the test classes that run after this one.
            SettingsManager.setSelectedPersonaId("")
            SettingsManager.setSendLongPressAction(SendLongPressAction.NOTHING)
            SettingsManager.setShowAvatars(true)
            SettingsManager.setShowFormatChips(true)
        }
        System.clearProperty("noko.api.server")
        System.clearProperty("noko.llm.base")
        stub.stop()
    }

    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Does not wait for the greeting; callers wait for it themselves.
     */
    private fun ComposeUiTest.say(text: String) {
        onNodeWithTag("chat_input").performTextInput(text)
        onNodeWithTag("chat_send").performClick()
    }

    @Test
    fun aPersonaChosenForTheChatNamesTheUserInThePromptAndLeavesTheGlobalChoice() {
        setUp()
        // With per-chat memory on, picking a persona in the chat must not change the global
        // choice.
        runBlocking { SettingsManager.setRememberChatPersona(true) }
        runComposeUiTest {
            setContent { ChatScreen() }
            waitForText("Quill here.")
            onNodeWithContentDescription("Choose your persona").performClick()
            waitForText("Bea")
            // The first match is taken because the name can show in more than one node.
            onAllNodes(hasText("Bea")).onFirst().performClick()
            say("The lighthouse keeper waves from the rocks")
            // The reply addresses Bea, so the prompt named the persona picked in this chat.
            waitForText("Go on, Bea.", substring = true)
        }
        // Read after the UI run ends: the global persona is still Ann.
        assertEquals(ann.id, runBlocking { SettingsManager.selectedPersonaId.first() })
    }

    @Test
    fun withoutPerChatMemoryThePickedPersonaBecomesTheGlobalChoiceEvenInAChatSavedUnderAnother() {
        setUp()
        // A recent chat stored with Ann as its persona.
        val saved = ChatSessionMeta(id = "pd-saved", characterId = quill.id, characterName = quill.name, personaId = ann.id)
        runComposeUiTest {
            setContent { ChatScreen(chatAction = ChatAction.OpenRecent(saved)) }
            onNodeWithContentDescription("Choose your persona").performClick()
            waitForText("Bea")
            onAllNodes(hasText("Bea")).onFirst().performClick()
            // Without per-chat memory the pick is written to the global setting, even though the
            // chat was saved with Ann.
            waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.selectedPersonaId.first() } == bea.id }
            say("The lighthouse keeper waves from the rocks")
            waitForText("Go on, Bea.", substring = true)
        }
    }

    @Test
    fun switchingTheCharacterOpensAChatWithTheOtherOne() {
        setUp()
        runComposeUiTest {
            setContent { ChatScreen() }
            waitForText("Quill here.")
            onNodeWithContentDescription("Switch character").performClick()
            waitForText("Ren")
            onAllNodes(hasText("Ren")).onFirst().performClick()
            waitForText("Ren at your service.")
            waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.selectedCharacterId.first() } == ren.id }
            // Quill's greeting is gone, so the screen has moved to a new chat rather than adding
            // Ren to the old one.
            assertEquals(0, onAllNodes(hasText("Quill here.")).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun aCastMemberAskedToSpeakRepliesWithoutAUserMessage() {
        setUp()
        runComposeUiTest {
            // A new chat with two cast members starts with a scene prompt that can be skipped.
            setContent { ChatScreen(chatAction = ChatAction.NewChat(isSecret = false, castIds = listOf(quill.id, ren.id))) }
            waitForText("Skip")
            onNodeWithText("Skip").performClick()
            waitForText("Ren at your service.")
            // Ren is asked to speak with no user message, so the reply comes from Ren alone.
            onNodeWithText("Let Ren speak").performClick()
            waitForText("Ren waits for you to say something.")
        }
    }

    @Test
    fun aSuggestedSceneOpensTheGroupChat() {
        setUp()
        // Suggestions are fetched for a signed-in account, so this test logs in over the
        // signed-out setUp.
        runBlocking { AuthManager.devLogin("scene-tester") }
        runComposeUiTest {
            setContent { ChatScreen(chatAction = ChatAction.NewChat(isSecret = false, castIds = listOf(quill.id, ren.id))) }
            waitForText("Suggest a scene")
            onNodeWithText("Suggest a scene").performClick()
            val premise = "Quill and Ren meet on a night train; the mood is everyday."
            waitForText(premise)
            onNodeWithText(premise).performClick()
            // The scene line is built from the mood "everyday", the setting "night train" and the
            // full premise.
            waitForText("[Scene: Everyday on night train: $premise]", substring = true)
        }
    }

    @Test
    fun avatarsAndFormatChipsFollowTheDisplaySettings() {
        // A character whose chip block "Mood" appears on its replies, so hiding format chips can
        // be seen.
        val marlo = PersonaEntry(
            id = "pd-marlo", type = PersonaType.CHARACTER, name = "Marlo", greetingMessage = "Mind the ropes.",
            customModifiers = listOf(CustomModifier(tag = "mood", label = "Mood", instruction = "Your mood.", style = BlockStyle.CHIP)),
        )
        setUp(marlo)
        runComposeUiTest {
            setContent { ChatScreen() }
            waitForText("Mind the ropes.")
            say("We cast off at dawn across the bay")
            waitForText("Mood")
            // After one exchange two speaker avatars are on screen.
            assertEquals(2, onAllNodes(hasTestTag("chat_speaker_avatar")).fetchSemanticsNodes().size)
            // The settings change while the screen is live, so the screen must follow them without
            // being recreated.
            runBlocking {
                SettingsManager.setShowFormatChips(false)
                SettingsManager.setShowAvatars(false)
            }
            waitUntil(timeoutMillis = 5_000) {
                onAllNodes(hasText("Mood")).fetchSemanticsNodes().isEmpty() &&
                    onAllNodes(hasTestTag("chat_speaker_avatar")).fetchSemanticsNodes().isEmpty()
            }
        }
    }

    @Test
    fun theCharactersRulesBindTheRequestedModifiers() {
        // Holds the last request handed to the stream.
        var sent: ChatRequest? = null
        val controller = ChatSessionController(
            store = object : ChatSessionStore {
                override suspend fun saveChat(chatId: String, messages: List<ChatMessage>, meta: ChatSessionMeta) = Unit
                override fun cachedChat(chatId: String): List<ChatMessage>? = null
                override suspend fun loadChat(chatId: String): List<ChatMessage>? = null
            },
            settings = object : ChatSessionSettings {
                override fun setMidChatActive(active: Boolean) = Unit
                override fun setActiveChatSnapshot(presetId: String?, replyLength: String?, reasoning: Boolean?) = Unit
                override suspend fun setSelectedCharacterId(id: String?) = Unit
            },
            openStream = { _, request, _ -> sent = request; emptyFlow() },
            dispatcher = Dispatchers.Default.limitedParallelism(1),
        )
        // The character requires short replies and auto-format and blocks reasoning.
        val strict = quill.copy(
            requiredModifiers = listOf(ModifierConstraint(id = "reply_length", value = "short"), ModifierConstraint(id = "auto_format")),
            blockedModifiers = listOf("reasoning"),
        )
        val haptics = object : ChatHaptics {
            override fun tap() = Unit
            override fun streamTick(strength: Float) = Unit
            override fun reject() = Unit
            override fun confirm() = Unit
        }
        // The user asked for long replies with reasoning and no auto-format.
        val ctx = chatSessionContext(
            modelId = "stub/storyteller-small", apiKey = "sk-own-key", ceDirect = false, ceReasoningEnabled = false,
            activePreset = null, activePersona = null, activeCharacter = strict, castCharacters = emptyList(),
            replyLength = "long", reasoningOn = true, nokoPolkitTrimEmojis = false, nokoPolkitStructureActions = false,
            livePresetId = "default", liveReplyLength = "long", liveReasoning = true, rememberChatPersona = false,
            selectedPersonaId = null, allEntries = listOf(strict), streamNotifications = false, isVisible = true,
            commonYouFallback = "You", turnTooBigHint = "", swipeRetryHint = "", emptyReplyHint = "",
            sessionExpiredMsg = "", errorCopy = ErrorCopy("", "", "", "", "", "", ""), aiFallbackName = "AI",
            chatHaptics = haptics,
            streamCompleteNotifier = object : StreamCompleteNotifier {
                override fun show(chatId: String, senderName: String, preview: String, avatarPath: String?) = Unit
            },
        )
        // The auto_format requirement switches on both formatting flags, though the context was
        // built with both false.
        assertEquals(true, ctx.nokoPolkitTrimEmojis && ctx.nokoPolkitStructureActions)
        controller.send(ctx, ChatMessage(role = ChatMessage.Role.USER, content = "Hello there"))
        // Waits until generation has finished, so the request has been sent before it is checked.
        runBlocking { kotlinx.coroutines.withTimeout(10_000) { controller.isGenerating.first { !it } } }
        // Disposed before the asserts, so nothing keeps running after the test.
        controller.dispose()
        // The required "short" overrides the user's "long".
        assertEquals("short", sent!!.modifiers!!.replyLength)
        // Blocked reasoning is off in the modifiers and absent from the request itself.
        assertEquals(false, sent!!.modifiers!!.reasoning)
        assertNull(sent!!.reasoning)
    }

    @Test
    fun aLongPressOnSendRunsTheChosenAction() {
        setUp()
        // Long-pressing send toggles zen mode.
        runBlocking { SettingsManager.setSendLongPressAction(SendLongPressAction.ZEN) }
        var zenToggles = 0
        runComposeUiTest {
            setContent { ChatScreen(onToggleZen = { zenToggles++ }) }
            waitForText("Quill here.")
            // Waits until the stored action reads ZEN, so the screen sees it before the long
            // press.
            waitUntil(timeoutMillis = 5_000) {
                runBlocking { SettingsManager.sendLongPressAction.first() } == SendLongPressAction.ZEN
            }
            onNodeWithTag("chat_send").performTouchInput { longClick() }
            waitUntil(timeoutMillis = 5_000) { zenToggles == 1 }
        }
    }

    @Test
    fun theBreakReminderShowsATeenAboveTheComposerUntilDismissed() {
        setUp()
        // The current bracket, restored in finally.
        val bracket = runBlocking { SettingsManager.ageBracket.first() }
        // Debug mode is turned on for the test and restored afterwards.
        val wasDebug = NokoConfig.isDebug
        NokoConfig.isDebug = true
        try {
            // What the Treatments rows do.
            runBlocking { SettingsManager.setAgeBracket(AgeBracket.Adult) }
            // Forces the reminder due, so the test need not wait for real chat time.
            BreakReminder.debugForce()
            runComposeUiTest {
                setContent { ChatScreen() }
                waitForText("Quill here.")
                // Though forced, the reminder stays hidden for an adult.
                assertEquals(0, onAllNodes(hasText("Time for a break?")).fetchSemanticsNodes().size)
                // Moving to Teen while the screen is open makes the reminder appear above the
                // composer.
                runBlocking { SettingsManager.setAgeBracket(AgeBracket.Teen) }
                waitForText("Time for a break?")
                onNodeWithText("Back to the chat").performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Time for a break?")).fetchSemanticsNodes().isEmpty() }
            }
            // Dismissing the reminder also clears the forced state.
            assertFalse(BreakReminder.forced.value)
        } finally {
            BreakReminder.clearForced()
            NokoConfig.isDebug = wasDebug
            runBlocking { SettingsManager.setAgeBracket(bracket) }
        }
    }
}
