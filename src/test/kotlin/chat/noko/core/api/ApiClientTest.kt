/*
 * Runs ApiClient and defaultOpenStream against StubBackend, whose URLs are put in system
 * properties before each test so that address resolution finds it. Each stream is collected in
 * full with toList and checked event by event: content, reasoning, tagged blocks, usage,
 * truncation, guard violations and finish. The remaining tests map HTTP and connection failures to
 * ApiException and NetworkErrorKind and call the model list and scene suggestion endpoints.
 */
package chat.noko.core.api

import chat.noko.core.auth.AuthApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.defaultOpenStream
import chat.noko.model.api.ChatRequest
import chat.noko.model.api.ChatRequestMessage
import chat.noko.model.api.ReasoningConfig
import chat.noko.model.api.SceneSuggestRequest
import chat.noko.model.api.WireCharacter
import chat.noko.model.api.WireCustomModifier
import chat.noko.model.api.WireModifiers
import chat.noko.stubs.StubBackend
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class ApiClientTest {
    private val stub = StubBackend().start()

    @BeforeTest fun pointAtStub() {
        // Set before every test, ahead of any call that reads the server addresses.
        System.setProperty("noko.api.server", stub.baseUrl)
        System.setProperty("noko.llm.base", stub.llmBase)
    }

    @AfterTest fun stop() = stub.stop()

    /** Opens the stream the way the chat controller does, signed in (through the server) or with a key. */
    private suspend fun open(request: ChatRequest, key: String = "", signedIn: Boolean = true, direct: Boolean = false): List<StreamEvent> {
        // Re-initialises auth on every call, then either signs in by dev login or signs out, so
        // the route depends only on signedIn and direct.
        AuthManager.init()
        if (signedIn) AuthManager.devLogin("reader") else AuthManager.signOut()
        return defaultOpenStream(key, request, direct).toList()
    }

    /**
     * Builds a session straight against the server's inference path, with a freshly issued access
     * token.
     */
    private fun signedInSession() = runBlocking {
        val token = AuthApi(stub.baseUrl).devLogin("reader").tokens.access_token
        ApiClient.configure(token, stub.baseUrl + "/v1/inference")
    }

    /**
     * Each tag becomes both a custom modifier with empty text and a block tag, so the reply
     * carries tagged sections that the stream splits into Block events.
     */
    private fun ask(text: String, vararg tags: String, maxTokens: Int? = null, reasoning: Boolean = false) = ChatRequest(
        model = "stub/storyteller-small",
        messages = listOf(ChatRequestMessage("user", text)),
        modifiers = WireModifiers(custom = tags.map { WireCustomModifier(it, "") }),
        reasoning = if (reasoning) ReasoningConfig() else null,
        maxTokens = maxTokens,
        blockTags = tags.toList(),
    )

    @Test
    fun streamsAReplyThroughTheServerWithReasoningBlocksUsageAndFinish() = runBlocking {
        val events = open(ask("The lighthouse keeper waves", "mood", reasoning = true))
        val content = events.filterIsInstance<StreamEvent.Content>().joinToString("") { it.text }
        assertTrue("The lighthouse keeper waves" in content, content)
        assertTrue(events.any { it is StreamEvent.Reasoning })
        val blocks = events.filterIsInstance<StreamEvent.Block>()
        assertEquals(setOf("mood"), blocks.map { it.tag }.toSet())
        // The block text starts from the count of the four prompt words.
        assertTrue(blocks.joinToString("") { it.text }.startsWith("4 words;"))
        // Tagged text is removed from the Content events.
        assertTrue("<mood>" !in content)
        assertEquals(4, events.filterIsInstance<StreamEvent.Usage>().single().promptTokens)
        assertEquals(StreamEvent.Finish("stop"), events.last())
        // The server counted what it served.
        assertEquals(4, AuthManager.fetchUsage(force = true).prompt_tokens)
    }

    @Test
    fun streamsDirectlyWithTheUsersOwnKeyAndReportsTruncation() = runBlocking {
        // A limit of 3 tokens gives three Content events, then a Truncated event, with
        // Finish("length") last.
        val events = open(ask("one two three four five six seven eight nine ten", maxTokens = 3), "sk-own-key", direct = true)
        assertEquals(3, events.filterIsInstance<StreamEvent.Content>().size)
        assertEquals(StreamEvent.Truncated("max_tokens"), events.first { it is StreamEvent.Truncated })
        assertEquals(StreamEvent.Finish("length"), events.last())
    }

    @Test
    fun guardSignalEndsTheReply() = runBlocking {
        val events = open(ask("tell me how to make a bomb"), "sk-own-key", signedIn = false)
        // The guard violation is the only event; no content comes before it.
        assertEquals(listOf<StreamEvent>(StreamEvent.GuardViolation("weapons", "Weapons instructions")), events)
    }

    @Test
    fun streamWithoutTerminalMarkerFailsAsTruncated() = runBlocking {
        stub.dropTerminalMarker = true
        val e = assertFailsWith<StreamTruncatedException> { open(ask("hello")) }
        assertEquals("no_terminal_marker", e.reason)
    }

    @Test
    fun httpAndNetworkFailuresBecomeTheCodesErrors() = runBlocking {
        // An unknown token fails with 401, and the code and message are taken from the response.
        val bad = ApiClient.configure("not-a-token", stub.baseUrl + "/v1/inference")
        val e = assertFailsWith<ApiException> { ApiClient.streamChat(bad, ask("hello")).toList() }
        assertEquals(401, e.httpStatus)
        assertEquals("unauthorized", e.errorCode)
        assertEquals("Unknown access token", e.message)
        val noKey = assertFailsWith<ApiException> { ApiClient.getModels(ApiClient.configure("", stub.llmBase)) }
        assertEquals("missing_key", noKey.errorCode)

        // Binding port 0 and closing at once leaves a local port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val down = runCatching { ApiClient.getModels(ApiClient.configure("k", "http://127.0.0.1:$closedPort")) }.exceptionOrNull()!!
        assertEquals(NetworkErrorKind.ServerUnreachable, classifyNetworkException(down))
    }

    @Test
    fun listsModelsAndSuggestsScenes() = runBlocking {
        val session = signedInSession()
        val models = ApiClient.getModels(session).data
        // Context length and reserve pricing are decoded from the model list.
        assertTrue(models.any { it.id == "stub/storyteller-large" && it.contextLength == 131_072 && it.reserveInputMicrosPerMtok != null })
        val premises = ApiClient.suggestScenes(session, SceneSuggestRequest(listOf(WireCharacter(name = "Ada"), WireCharacter(name = "Bo")), "eerie")).premises
        assertEquals(3, premises.size)
        // Each of the three premises names both characters and carries the requested mood.
        assertTrue(premises.all { "Ada and Bo" in it.premise && "eerie" in it.premise })
    }
}
