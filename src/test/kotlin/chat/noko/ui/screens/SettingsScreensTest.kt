/*
 * Drives the settings screens through Compose UI tests. The root list reports which destination a
 * tap opens. The app-lock screen creates and removes a PIN in PinLockStore. The treatments screen
 * arms and clears the lockout flag in SettingsManager. The usage screen shows figures fetched from
 * a StubBackend after a dev sign-in. PinLockStore and SettingsManager are process-wide objects, so
 * each test polls the store until it reaches the expected state instead of asserting right after a
 * click.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.PinLockStore
import chat.noko.stubs.StubBackend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class SettingsScreensTest {
    @Test
    fun rootListOpensTheTappedDestination() = runComposeUiTest {
        val opened = mutableListOf<SettingsRootDestination>()
        // The callback only records the destination, so the test sees exactly what the list asked
        // to open.
        setContent { SettingsScreen(onNavigate = { opened += it }) }
        onNodeWithText("Personas").performClick()
        waitForIdle()
        // Exactly one PERSONAS entry passes; a second callback or another destination fails the
        // test.
        assertEquals(listOf(SettingsRootDestination.PERSONAS), opened)
    }

    @Test
    fun appLockPinIsSetUpByTwoMatchingEntriesAndTurnedOff() = runComposeUiTest {
        // Clears any PIN left by an earlier run, so the first tap on "PIN lock" starts creation
        // rather than turning the lock off.
        runBlocking { if (PinLockStore.isConfigured()) PinLockStore.disable() }
        setContent { NokoPolkitScreen(onBack = {}) }
        onNodeWithText("PIN lock").performClick()
        // Create, then a mismatching confirm starts over, then two matching entries store it.
        repeat(6) { onNodeWithText("1").performClick() }
        repeat(6) { onNodeWithText("2").performClick() }
        // Lets the mismatch settle before looking for the create prompt again.
        waitForIdle()
        onNodeWithText("Create a PIN").assertExists()
        repeat(6) { onNodeWithText("3").performClick() }
        repeat(6) { onNodeWithText("3").performClick() }
        // Polls for up to five seconds, because the store is read directly rather than through the
        // UI that waitForIdle settles.
        waitUntil(timeoutMillis = 5_000) { PinLockStore.isConfigured() }
        // With a PIN stored, the same entry now turns the lock off, which the next wait confirms.
        onNodeWithText("PIN lock").performClick()
        waitUntil(timeoutMillis = 5_000) { !PinLockStore.isConfigured() }
        assertFalse(PinLockStore.isConfigured())
    }

    @Test
    fun treatmentsArmAndClearTheUnder13Lockout() = runComposeUiTest {
        setContent { TreatmentsScreen(onBack = {}) }
        onNodeWithText("Arm under-13 lockout").performScrollTo().performClick()
        // under13Lockout is a flow; first() reads its current value. runBlocking is needed because
        // waitUntil's condition is not a suspend lambda.
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.under13Lockout.first() } }
        onNodeWithText("Clear age answer").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { !runBlocking { SettingsManager.under13Lockout.first() } }
    }

    @Test
    fun billingAndUsageShowsTheAccountsUsageFromTheServer() {
        // The backend lives only for this test; the finally block signs out and stops it even when
        // an assertion fails.
        val stub = StubBackend().start()
        try {
            runBlocking {
                // Points the client at the local backend before init() and the sign-in as "pat",
                // so both go to it.
                System.setProperty("noko.api.server", stub.baseUrl)
                AuthManager.init()
                AuthManager.devLogin("pat")
            }
            runComposeUiTest {
                setContent { UsageLimitsScreen(onBack = {}) }
                // Waits until AuthManager holds a fetched usage snapshot, so the labels below come
                // from the server's figures.
                waitUntil(timeoutMillis = 10_000) { AuthManager.cachedUsage() != null }
                // A free account gets the Halo upsell, the comet balance and the usage meter.
                onNodeWithText("Do more with Halo").assertExists()
                onNodeWithText("Comets").assertExists()
                // onAllNodes is used because "Usage" can match several nodes, which a single-node
                // finder would reject.
                assertTrue(onAllNodes(hasText("Usage")).fetchSemanticsNodes().isNotEmpty())
            }
        } finally {
            // Signs out so later tests do not inherit this session.
            runBlocking { AuthManager.signOut() }
            stub.stop()
        }
    }
}
