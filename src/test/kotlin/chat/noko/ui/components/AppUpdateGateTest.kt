/*
 * Tests the update gate and the update prompt together. UpdateManager.debugForce fakes first a
 * newer version and then a sunset. The composed content records what UpdateSunsetGate returned and
 * shows the prompt only when that value is false. The stored dismissed version is cleared first,
 * because a value left over from an earlier run could keep the prompt hidden.
 */
package chat.noko.ui.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.UpdateManager
import chat.noko.ui.theme.NokoTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AppUpdateGateTest {
    @Test
    fun newerVersionPromptsUntilDismissedAndSunsetGates() = runComposeUiTest {
        runBlocking { SettingsManager.setUpdateDismissedVersion("") }
        UpdateManager.debugForce(update = true, sunset = false)
        // Assigned inside setContent on every recomposition and null until the first one has run,
        // which is why waitForIdle comes before the first read.
        var gated: Boolean? = null
        setContent {
            NokoTheme {
                gated = UpdateSunsetGate()
                if (gated == false) UpdateAvailablePrompt()
            }
        }
        waitForIdle()
        assertFalse(gated!!)
        // The prompt shows once the stored dismissed version has been read.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(androidx.compose.ui.test.hasText("Later")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Later").performClick()
        // Clicking Later must store the forced update's version, 99.0.0, as dismissed. first()
        // blocks on the settings flow until a value is read.
        waitUntil(timeoutMillis = 10_000) { runBlocking { SettingsManager.updateDismissedVersion.first() } == "99.0.0" }
        // The dismissed version does not prompt again.
        waitUntil { onAllNodes(androidx.compose.ui.test.hasText("Later")).fetchSemanticsNodes().isEmpty() }

        // With sunset forced, recomposition must flip the gate to true and show the blocking "Time
        // to update" screen.
        UpdateManager.debugForce(update = false, sunset = true)
        waitForIdle()
        assertTrue(gated!!)
        onNodeWithText("Time to update").assertExists()
    }
}
