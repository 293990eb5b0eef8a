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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class ModelListScreenTest {
    @Test
    fun lockedListOffersTheCuratedModelAndTappingSelectsIt() {
        val before = runBlocking { SettingsManager.selectedModelId.first() }
        try {
            runComposeUiTest {
                NokoConfig.install(isDebug = false)
                var picked = 0
                setContent { ModelListContent(onModelSelected = { picked++ }) }
                onNodeWithText("Selkie").performClick()
                waitUntil(timeoutMillis = 5_000) { picked == 1 }
                // The pick is stored after onModelSelected fires, so the test waits for the write.
                waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.selectedModelId.first() } == "selkie" }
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
            System.setProperty("noko.api.server", stub.baseUrl)
            System.setProperty("noko.llm.base", "http://127.0.0.1:9")
            // Signed out, the list comes straight from the OpenRouter-style endpoint.
            runBlocking { AuthManager.init(); AuthManager.signOut(); SettingsManager.setApiKey("sk-or-test") }
            NokoConfig.install(isDebug = false, flagModelsUnlock = true)
            runComposeUiTest {
                setContent { ModelListContent() }
                // The first fetch hits a closed port; its retry button fetches again once the
                // endpoint is up.
                waitUntil(timeoutMillis = 10_000) {
                    onAllNodes(hasText("Try again")).fetchSemanticsNodes().isNotEmpty()
                }
                System.setProperty("noko.llm.base", stub.llmBase)
                onNodeWithText("Try again").performClick()
                // The fetched list replaces the curated one.
                waitUntil(timeoutMillis = 10_000) {
                    onAllNodes(hasText("Storyteller Large")).fetchSemanticsNodes().isNotEmpty()
                }
                onNodeWithText("Selkie").assertDoesNotExist()
            }
        } finally {
            runBlocking { SettingsManager.setApiKey("") }
            NokoConfig.install(isDebug = false)
            stub.stop()
        }
    }
}
