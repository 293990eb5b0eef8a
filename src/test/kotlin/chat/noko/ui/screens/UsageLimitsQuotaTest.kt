/*
 * Forces usage snapshots through the debug hook and checks the labels the usage screen paints.
 * With usage at the limit and no credit, it shows "Limit reached" and when chat resumes. With the
 * same spend plus credit, it shows "Almost out" and never "Limit reached". Debug mode is on only
 * for the test; the finally block restores it and signs out locally.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.UsageSnapshot
import chat.noko.core.platform.NokoConfig
import kotlin.test.Test
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class UsageLimitsQuotaTest {
    @Test
    fun spentWindowShowsWhenChatResumesUnlessCreditsRemain() {
        // Keeps the previous flag so the finally block can put it back for other tests in the same
        // process.
        val wasDebug = NokoConfig.isDebug
        NokoConfig.isDebug = true
        try {
            // The debug bench's forced snapshot is what the screen paints first.
            AuthManager.debugForceUsage(UsageSnapshot(cost_used_micros = 1_000_000, cost_limit_micros = 1_000_000))
            runComposeUiTest {
                setContent { UsageLimitsScreen(onBack = {}) }
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Limit reached")).fetchSemanticsNodes().isNotEmpty() }
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("You can chat again in", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            }
            // Credits left over keep the spent window from reading as exhausted.
            AuthManager.debugForceUsage(UsageSnapshot(cost_used_micros = 1_000_000, cost_limit_micros = 1_000_000, credit_micros = 500_000))
            // A second, fresh composition, so the screen reads the new forced snapshot from its
            // first frame.
            runComposeUiTest {
                setContent { UsageLimitsScreen(onBack = {}) }
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Almost out")).fetchSemanticsNodes().isNotEmpty() }
                // Also waits for "Limit reached" to be absent, so a late recomposition cannot
                // bring it back unnoticed.
                waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Limit reached")).fetchSemanticsNodes().isEmpty() }
            }
        } finally {
            // Drops the forced snapshot so other tests fetch their own usage.
            runBlocking { AuthManager.signOutLocal() }
            NokoConfig.isDebug = wasDebug
        }
    }
}
