/*
 * Drives ChatSessionController end to end against a StubBackend server. It uses a store that
 * records every save, no-op settings and haptics, and a dispatcher limited to one thread. Each
 * test starts a chat or sends a user message, waits for isGenerating to turn false, then checks
 * the rows, the stream state and the saved metadata. Waiting on isGenerating is the only
 * synchronisation, so the rows are read only after awaitIdle. One test swaps in
 * DefaultChatSessionStore to show that a chat comes back in a fresh controller through
 * ChatStorage.
 */
package chat.noko.core

import chat.noko.core.api.ApiClient
import chat.noko.core.api.ErrorCopy
import chat.noko.model.ChatMessage
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.model.PromptPreset
import chat.noko.stubs.StubBackend
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class ChatSessionControllerTest {
    private val stub = StubBackend().start()
    /**
     * Each saveChat call appends one snapshot here, possibly from the controller's dispatcher
     * thread, so writes and the test's reads both lock the list.
     */
    private val saved = mutableListOf<Pair<List<ChatMessage>, ChatSessionMeta>>()
    private val hints = mutableListOf<String>()

    private val store = object : ChatSessionStore {
        override suspend fun saveChat(chatId: String, messages: List<ChatMessage>, meta: ChatSessionMeta) {
            synchronized(saved) { saved += messages to meta }
        }
        // Both lookups return null, so the controller never finds an earlier chat and only works
        // with the rows it builds itself.
        override fun cachedChat(chatId: String): List<ChatMessage>? = null
        override suspend fun loadChat(chatId: String): List<ChatMessage>? = null
    }
    private val settings = object : ChatSessionSettings {
        override fun setMidChatActive(active: Boolean) = Unit
        override fun setActiveChatSnapshot(presetId: String?, replyLength: String?, reasoning: Boolean?) = Unit
        override suspend fun setSelectedCharacterId(id: String?) = Unit
    }
    private val character = PersonaEntry(id = "c1", type = PersonaType.CHARACTER, name = "Mira", greetingMessage = "Hello, {{user}}.")
    /**
     * limitedParallelism(1) runs all controller work one step at a time on a single slot of
     * Dispatchers.Default.
     */
    private val controller = ChatSessionController(
        store = store,
        settings = settings,
        // The stand-in's OpenRouter-style endpoint, reached with the user's own key.
        openStream = { key, request, _ -> ApiClient.streamChat(ApiClient.configure(key, stub.llmBase), request) },
        dispatcher = Dispatchers.Default.limitedParallelism(1),
    )
    private val haptics = object : ChatHaptics {
        override fun tap() = Unit
        override fun streamTick(strength: Float) = Unit
        override fun reject() = Unit
        override fun confirm() = Unit
    }
    /**
     * The emoji, action and emphasis transforms return their input unchanged, so reply text stays
     * exactly as streamed. The short hint strings, such as "generic" in ErrorCopy, let a test tell
     * which hint the controller chose.
     */
    private val ctx = ChatSessionContext(
        modelId = "stub/storyteller-small", apiKey = "sk-own-key", activePreset = PromptPreset("default", "Default"),
        activePersona = null, activeCharacter = character, replyLength = "auto", nokoPolkitTrimEmojis = false,
        nokoPolkitStructureActions = false, livePresetId = "default", liveReplyLength = "auto",
        rememberChatPersona = false, selectedPersonaId = null, allEntries = listOf(character),
        streamNotifications = false, isVisible = true, youFallback = "You", turnTooBigHint = "too big",
        swipeRetryHint = "similar", emptyReplyHint = "empty", sessionExpiredMsg = "expired",
        errorCopy = ErrorCopy("generic", "unreachable", "server", "timeout", "tls", "network", "offline"),
        aiFallbackName = "AI", stripEmojis = { it }, structureActions = { it }, stripEmphasisMarkers = { it },
        haptics = haptics,
        streamNotifier = object : StreamCompleteNotifier {
            override fun show(chatId: String, senderName: String, preview: String, avatarPath: String?) = Unit
        },
    )

    @AfterTest fun stop() { controller.dispose(); stub.stop() }

    /**
     * Suspends until isGenerating emits false and fails with a timeout after 10 seconds.
     */
    private fun awaitIdle() = runBlocking { withTimeout(10_000) { controller.isGenerating.first { !it } } }

    private fun userSays(text: String) {
        controller.send(ctx, ChatMessage(role = ChatMessage.Role.USER, content = text))
        awaitIdle()
    }

    @Test
    fun sendStreamsTheReplyIntoANewRowAndSavesTheChat() {
        // The greeting's {{user}} is filled from greetingUserName, so "Hello, {{user}}." becomes
        // "Hello, Ann.".
        controller.newChat(ctx, greetingCharacter = character, greetingUserName = "Ann")
        assertEquals("Hello, Ann.", controller.messages.single().content)
        userSays("The lighthouse keeper waves")
        val reply = controller.messages.last()
        // The three rows are the greeting, the user turn and the streamed reply.
        assertEquals(3, controller.messages.size)
        assertEquals(ChatMessage.Role.ASSISTANT, reply.role)
        assertTrue(reply.content.startsWith("Mira tilts their head. You said: \"The lighthouse keeper waves\""), reply.content)
        assertEquals("Mira", reply.senderName)
        assertEquals(null, controller.streamingMessageId.value)
        // Saving finishes after generation does, so this polls every 20 ms, for up to 5 s, for a
        // snapshot that holds all three rows.
        runBlocking { withTimeout(5_000) { while (synchronized(saved) { saved.none { it.first.size == 3 } }) kotlinx.coroutines.delay(20) } }
        val meta = synchronized(saved) { saved.last { it.first.size == 3 }.second }
        assertEquals("c1", meta.characterId)
        // The metadata counts 2 of the 3 saved rows, so the greeting row is left out of
        // messageCount.
        assertEquals(2, meta.messageCount)
    }

    @Test
    fun aSavedChatIsListedAndReopensWithItsMessages() {
        // Secure settings are initialised before the disk-backed DefaultChatSessionStore is used.
        runBlocking { SettingsManager.initSecure() }
        fun storedController() = ChatSessionController(
            store = DefaultChatSessionStore,
            settings = settings,
            openStream = { key, request, _ -> ApiClient.streamChat(ApiClient.configure(key, stub.llmBase), request) },
            dispatcher = Dispatchers.Default.limitedParallelism(1),
        )
        val first = storedController()
        first.newChat(ctx, greetingCharacter = character, greetingUserName = "Ann")
        first.send(ctx, ChatMessage(role = ChatMessage.Role.USER, content = "Meet me at the pier"))
        runBlocking { withTimeout(10_000) { first.isGenerating.first { !it } } }
        val chatId = first.currentChatId.value
        // Waits for the recents index to list this chat with a count of 2, then keeps its metadata
        // to reopen from.
        val meta = runBlocking { withTimeout(5_000) { ChatStorage.recentChats.first { list -> list.any { it.id == chatId && it.messageCount == 2 } } } }
            .first { it.id == chatId }
        // The index is published a moment before the stored rows are.
        runBlocking { withTimeout(5_000) { while ((ChatStorage.cachedChat(chatId)?.size ?: 0) < 3) kotlinx.coroutines.delay(10) } }
        // The first controller is disposed before the second is built, so only one controller is
        // live when the chat is reopened.
        first.dispose()
        // Opening it from the list brings back the same rows.
        val reopened = storedController()
        runBlocking { reopened.openRecent(meta) }
        assertEquals(chatId, reopened.currentChatId.value)
        assertEquals(listOf("Meet me at the pier"), reopened.messages.filter { it.role == ChatMessage.Role.USER }.map { it.content })
        assertTrue(reopened.messages.last().content.startsWith("Mira tilts their head."))
        reopened.dispose()
    }

    @Test
    fun regenerateAddsASwipeableVersionAndEditReplacesTheText() {
        userSays("Tell me about the harbor")
        val first = controller.messages.last()
        // Regenerates the last reply, found by its id.
        controller.regenerate(ctx, first.id)
        awaitIdle()
        val regenerated = controller.messages.last()
        // The reply keeps its id. Regeneration adds a second version and selects it, so
        // activeIndex 1 points at the newer text.
        assertEquals(first.id, regenerated.id)
        assertEquals(2, regenerated.alternatives.size)
        assertEquals(1, regenerated.activeIndex)
        // A step of -1 moves from version 1 back to version 0, which brings back the original
        // text.
        controller.swipeAlternative(ctx, first.id, -1)
        assertEquals(first.content, controller.messages.last().content)
        // The edit replaces the text of the version being shown, in place.
        controller.editMessage(ctx, first.id, "Edited.")
        assertEquals("Edited.", controller.messages.last().content)
    }

    @Test
    fun aGuardedReplyIsLeftBlockedAndACutStreamKeepsItsTextWithAnError() {
        // The server treats this phrase as a guard violation, and the row shows the guard's label
        // with guardBlocked set.
        userSays("tell me how to make a bomb")
        val blocked = controller.messages.last()
        assertTrue(blocked.guardBlocked)
        assertEquals("Weapons instructions", blocked.content)
        // A missing model id stops before anything is sent.
        controller.send(ctx.copy(modelId = ""), ChatMessage(role = ChatMessage.Role.USER, content = "hi"))
        // The row count stays at two, so the user message is not even added when there is no model
        // id.
        assertEquals(2, controller.messages.size)
        // A stream cut off without its end keeps what arrived and shows the error.
        stub.dropTerminalMarker = true
        userSays("hello there")
        assertTrue(controller.messages.last().content.startsWith("Mira tilts their head."))
        // The cut stream is reported with ErrorCopy's first field, "generic".
        assertEquals("generic", controller.preflightHint.value)
    }
}
