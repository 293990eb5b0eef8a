/*
 * Runs the account screens against a local StubBackend. Its URLs reach the app through system
 * properties before AuthManager starts, and every test begins signed out. One test links a second
 * device with the code flow. An AuthApi acting as that device starts the flow, the signed-in user
 * types and approves the code on screen, and the device's poll then returns the user. The other
 * test takes the nickname through client-side validation, a server conflict and a successful save,
 * then deletes the account.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.auth.AuthApi
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class AccountScreensTest {
    /**
     * Started as the test instance is built, so each test gets its own server, which stop shuts
     * down afterwards.
     */
    private val stub = StubBackend().start()

    @BeforeTest fun signedOut() = runBlocking {
        // Must be set before AuthManager.init so the app talks to the stub.
        System.setProperty("noko.api.server", stub.baseUrl)
        System.setProperty("noko.llm.base", stub.llmBase)
        AuthManager.init()
        // Signing out clears any session left over from an earlier test.
        AuthManager.signOut()
    }

    @AfterTest fun stop() = stub.stop()

    // State written from a network thread reaches the composition once its snapshot is applied.
    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 20_000) {
            Snapshot.sendApplyNotifications()
            onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        }

    @Test
    fun deviceLinkCodeIsLookedUpAndApproved() = runComposeUiTest {
        // dana is the signed-in account that will approve the link.
        runBlocking { AuthManager.devLogin("dana") }
        val laptop = AuthApi(stub.baseUrl)
        // start carries the user_code typed on the approving device and the device_code that the
        // laptop polls with.
        val start = runBlocking { laptop.deviceStart() }
        setContent { DeviceLinkApproveScreen(onBack = {}) }
        // Typed in lower case: the field keeps the code upper-cased.
        onNode(hasSetTextAction()).performTextInput(start.user_code.lowercase())
        onNodeWithText("Continue").performClick()
        awaitText("Approve")
        onNodeWithText("On the same network as this device.").assertExists()
        onNodeWithText("Approve").performClick()
        awaitText("The device is now signed in to your account.")
        // After approval, the laptop's poll returns the approving user, dana.
        assertEquals("dana", runBlocking { laptop.devicePoll(start.device_code) }.user?.nickname)
    }

    @Test
    fun accountNicknameIsValidatedAndSavedAndTheAccountDeleted() = runComposeUiTest {
        runBlocking {
            // The direct AuthApi login creates the user taken on the server without touching the
            // app's session, which then belongs to ivy.
            AuthApi(stub.baseUrl).devLogin("taken")
            AuthManager.devLogin("ivy")
        }
        setContent { AccountScreen(onBack = {}, onOpenSecurity = {}, onOpenUsage = {}, onOpenCe = {}) }
        onNodeWithContentDescription("Edit nickname").performClick()
        val field = onNode(hasSetTextAction())
        field.performTextClearance()
        // "a..b" has two dots in a row, so the local rule rejects it before any request is sent.
        field.performTextInput("a..b")
        onNodeWithText("Save").performClick()
        onNodeWithText("Use 3–32 lowercase letters or digits, with single . _ - between them.").assertExists()
        // A nickname someone else holds comes back from the server as a conflict.
        field.performTextClearance()
        field.performTextInput("taken")
        onNodeWithText("Save").performClick()
        awaitText("That nickname is taken")
        field.performTextClearance()
        field.performTextInput("ivy.rose")
        onNodeWithText("Save").performClick()
        // Waits for the saved nickname in AuthManager before checking what the screen shows.
        waitUntil(timeoutMillis = 10_000) { AuthManager.currentUser()?.nickname == "ivy.rose" }
        // The screen shows the nickname with its first letter upper-cased.
        awaitText("Ivy.rose")

        onNodeWithText("Delete account").performClick()
        // The first click opens the confirmation; the last node with this text is its confirm
        // button.
        onAllNodesWithText("Delete account").onLast().performClick()
        // The session is dropped only after the server deleted the account.
        waitUntil(timeoutMillis = 10_000) { AuthManager.state.value == AuthState.SignedOut }
    }
}
