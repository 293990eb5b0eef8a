package chat.noko.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.auth.AuthApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.PasskeyResult
import chat.noko.stubs.StubAuthenticator
import chat.noko.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class AccountScreensTest {
    private val stub = StubBackend().start()

    @BeforeTest fun signedOut() = runBlocking {
        System.setProperty("noko.api.server", stub.baseUrl)
        System.setProperty("noko.llm.base", stub.llmBase)
        AuthManager.init()
        AuthManager.signOut()
    }

    @AfterTest fun stop() = stub.stop()

    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun deviceLinkCodeIsLookedUpAndApproved() = runComposeUiTest {
        runBlocking { AuthManager.devLogin("dana") }
        val laptop = AuthApi(stub.baseUrl)
        val start = runBlocking { laptop.deviceStart() }
        setContent { DeviceLinkApproveScreen(onBack = {}) }
        // Typed in lower case: the field keeps the code upper-cased.
        onNode(hasSetTextAction()).performTextInput(start.user_code.lowercase())
        onNodeWithText("Continue").performClick()
        awaitText("Approve")
        onNodeWithText("On the same network as this device.").assertExists()
        onNodeWithText("Approve").performClick()
        awaitText("The device is now signed in to your account.")
        assertEquals("dana", runBlocking { laptop.devicePoll(start.device_code) }.user?.nickname)
    }

    @Test
    fun securitySignsOutAnotherDeviceAndRemovesAPasskey() = runComposeUiTest {
        runBlocking {
            AuthManager.devLogin("sam")
            AuthApi(stub.baseUrl).devLogin("sam")
            val created = StubAuthenticator().create(AuthManager.passkeyRegisterBegin()) as PasskeyResult.Success
            AuthManager.passkeyRegisterFinish(created.payloadJson)
        }
        setContent { SecurityScreen(onBack = {}, onOpenDeviceLink = {}) }
        awaitText("This device")
        // Only the other device offers "Sign out"; this one signs out from the account page.
        onNodeWithText("Sign out").performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { AuthManager.listSessions() }.size == 1 }
        awaitText("Remove")
        onNodeWithText("Remove").performClick()
        onAllNodesWithText("Remove").onLast().performClick()
        waitUntil(timeoutMillis = 10_000) { runBlocking { AuthManager.listPasskeys() }.isEmpty() }
        awaitText("No passkeys yet.")
    }
}
