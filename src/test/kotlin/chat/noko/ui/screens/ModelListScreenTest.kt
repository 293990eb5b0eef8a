/*
 * Checks ModelListContent in its two modes, chosen by NokoConfig.install. With the default config
 * it offers a curated list, and tapping "Selkie" both stores the selection and fires the callback.
 * With flagModelsUnlock set, the list comes from the StubBackend models endpoint and replaces the
 * curated entries. Each test restores the shared settings and config in a finally block, so a
 * failure inside the UI block still leaves state for other tests.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.platform.NokoConfig
import chat.noko.stubs.StubBackend
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class ModelListScreenTest {
    @Test
    fun lockedListOffersTheCuratedModelAndTappingSelectsIt() {
        // The current selection is read before the UI runs so the finally block can put it back.
        val before = runBlocking { SettingsManager.selectedModelId.first() }
        try {
            runComposeUiTest {
                NokoConfig.install(isDebug = false)
                var picked = 0
                setContent { ModelListContent(onModelSelected = { picked++ }) }
                onNodeWithText("Selkie").performClick()
                // The callback count must reach exactly one; a double report would make this wait
                // fail.
                waitUntil(timeoutMillis = 5_000) { picked == 1 }
                assertEquals("selkie", runBlocking { SettingsManager.selectedModelId.first() })
            }
        } finally {
            // Other tests share the data folder and its selected model.
            runBlocking { SettingsManager.setSelectedModel(before) }
        }
    }

    @Test
    fun unlockedListIsFetchedFromTheModelsEndpoint() {
        val stub = StubBackend().start()
        try {
            // Both the model endpoint and the API server point at the running backend before the
            // config and the screen read them.
            System.setProperty("noko.llm.base", stub.llmBase)
            System.setProperty("noko.api.server", stub.baseUrl)
            // Signed out, the list comes straight from the OpenRouter-style endpoint.
            runBlocking { AuthManager.init(); AuthManager.signOut(); SettingsManager.setApiKey("sk-or-test") }
            // flagModelsUnlock switches the screen from the curated list to fetching.
            NokoConfig.install(isDebug = false, flagModelsUnlock = true)
            runComposeUiTest {
                setContent { ModelListContent() }
                // The fetched list replaces the curated one.
                waitUntil(timeoutMillis = 10_000) {
                    onAllNodes(hasText("Storyteller Large")).fetchSemanticsNodes().isNotEmpty()
                }
                // Selkie must be gone, so the fetched entries replace the curated ones rather than
                // being added to them.
                onNodeWithText("Selkie").assertDoesNotExist()
            }
        } finally {
            runBlocking { SettingsManager.setApiKey("") }
            // Reinstalling without the flag returns other tests to the locked, curated list.
            NokoConfig.install(isDebug = false)
            stub.stop()
        }
    }
}
