/*
 * Walks OnboardingScreen through its two sign-in routes against a StubBackend, using the JDK
 * HttpClient to act as a second party. The first route validates a birth date, shows a code, and
 * finishes when a GET on the backend's bridge path for that code completes sign-up. The second
 * shows a device code that another account approves through the API. The before hook points the
 * API at the backend and signs out. The after hook signs out, clears pending tours and stops the
 * backend.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.semantics.SemanticsProperties
import chat.noko.core.AgeBracket
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.stubs.StubBackend
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@OptIn(ExperimentalTestApi::class)
class OnboardingScreenTest {
    /**
     * Started in the field initializer, so the before hook can use its base URL and the after hook
     * stops it.
     */
    private val stub = StubBackend().start()

    @BeforeTest fun signedOut() = runBlocking {
        System.setProperty("noko.api.server", stub.baseUrl)
        AuthManager.init()
        AuthManager.signOut()
    }

    @AfterTest fun stop() {
        // A fresh signup queues the tours; they would cover the screens the next tests drive.
        runBlocking { AuthManager.signOut(); SettingsManager.clearAllToursPending() }
        stub.stop()
    }

    @Test
    fun browserSignUpAfterTheAgeGateFinishesOnboardingOnExplore() = runComposeUiTest {
        var done = 0
        setContent { OnboardingScreen(onDone = { done++ }) }
        onNodeWithText("Get started").performClick()
        onNodeWithText("Username").performTextInput("wren")
        onNodeWithText("Create account").performClick()
        // 31 February doesn't exist: the date is refused on the field and nothing starts.
        onNodeWithText("Date of birth").performTextInput("31022000")
        // The invalid date is entered first so the error text can be asserted before any sign-up
        // request starts.
        onNodeWithText("Continue").performClick()
        onNodeWithText("Enter a real date of birth.").assertExists()
        onNodeWithText("Date of birth").performTextClearance()
        onNodeWithText("Date of birth").performTextInput("15061990")
        onNodeWithText("Continue").performClick()
        // The program shows the code of the page it opened; a browser completes that page.
        val waiting = hasText("Your code:", substring = true)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(waiting).fetchSemanticsNodes().isNotEmpty() }
        // The text property holds a list of annotated strings; joining them gives the whole label,
        // for example "Your code: K7Q2", and the substring after the prefix gives "K7Q2".
        val shown = onAllNodes(waiting).fetchSemanticsNodes().first()
            .config[SemanticsProperties.Text].joinToString("")
        val code = shown.substringAfter("Your code: ").trim()
        // The bracket derived from the birth date is held for the sign-up in progress.
        assertEquals(AgeBracket.Adult, runBlocking { SettingsManager.ageBracket.first() })
        // This GET stands in for the browser finishing the page, and its response body is ignored.
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${stub.baseUrl}/bridge/$code")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // The longer timeout covers the program noticing the completed page and finishing
        // onboarding.
        waitUntil(timeoutMillis = 15_000) { done == 1 }
        // The cast throws, failing the test, if the state is anything but signed in.
        assertEquals("wren", (AuthManager.state.value as AuthState.SignedIn).user.nickname)
        // The test expects a sign-up that finishes here to ask for the Explore landing.
        assertTrue(OnboardingHandoff.consumeExploreLanding())
        assertTrue(runBlocking { SettingsManager.onboardingComplete.first() })
    }

    @Test
    fun aDeviceCodeApprovedFromAnotherSignedInClientSignsIn() = runComposeUiTest {
        var done = 0
        setContent { OnboardingScreen(onDone = { done++ }, showSignIn = true) }
        onNodeWithText("Sign in with a code").performClick()
        val waiting = hasText("enter this code:", substring = true)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(waiting).fetchSemanticsNodes().isNotEmpty() }
        val code = onAllNodes(waiting).fetchSemanticsNodes().first()
            .config[SemanticsProperties.Text].joinToString("").substringAfter("enter this code: ").trim()
        // Another client, signed in as "rook", approves the code.
        val http = HttpClient.newHttpClient()
        // Local helper that POSTs JSON and returns the response body. The Authorization header is
        // added only when a token is given.
        fun post(path: String, body: String, token: String? = null) = http.send(
            HttpRequest.newBuilder(URI("${stub.baseUrl}$path"))
                .header("Content-Type", "application/json")
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
        // The second client's access token is read from tokens.access_token; either !! throws,
        // failing the test, if the login response lacks it.
        val token = Json.parseToJsonElement(post("/v1/auth/dev/login", """{"handle":"rook"}"""))
            .jsonObject["tokens"]!!.jsonObject["access_token"]!!.jsonPrimitive.content
        // Approving the user code under rook's token is what the waiting screen must notice.
        post("/v1/me/device/approve", """{"userCode":"$code"}""", token)
        waitUntil(timeoutMillis = 15_000) { done == 1 }
        // The signed-in user must be the approver, rook.
        assertEquals("rook", (AuthManager.state.value as AuthState.SignedIn).user.nickname)
    }
}
