package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.semantics.SemanticsProperties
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

@OptIn(ExperimentalTestApi::class)
class OnboardingScreenTest {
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
        onNodeWithText("18 or older").performClick()
        // The program shows the code of the page it opened; a browser completes that page.
        val waiting = hasText("Your code:", substring = true)
        waitUntil(timeoutMillis = 10_000) { onAllNodes(waiting).fetchSemanticsNodes().isNotEmpty() }
        val shown = onAllNodes(waiting).fetchSemanticsNodes().first()
            .config[SemanticsProperties.Text].joinToString("")
        val code = shown.substringAfter("Your code: ").trim()
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("${stub.baseUrl}/bridge/$code")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        waitUntil(timeoutMillis = 15_000) { done == 1 }
        assertEquals("wren", (AuthManager.state.value as AuthState.SignedIn).user.nickname)
        assertTrue(OnboardingHandoff.consumeExploreLanding())
        assertTrue(runBlocking { SettingsManager.onboardingComplete.first() })
    }
}
