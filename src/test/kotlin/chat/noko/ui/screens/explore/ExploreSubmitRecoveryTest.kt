/*
 * Checks that a publish interrupted when the submit screen leaves composition still reports its
 * outcome once the screen returns. A StubBackend serves the sign-in and the saved character. The
 * server property is then moved to a socket that never answers, so the publish stays in flight.
 * The screen sits under a saveable state holder and is hidden and re-shown under the same key. The
 * test then waits for onSubmitted. The finally block deletes the character, signs out locally,
 * restores the property and closes both servers.
 */
package chat.noko.ui.screens.explore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.AvatarStorage
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.stubs.StubBackend
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class ExploreSubmitRecoveryTest {
    @Test
    fun publishCutOffByTheLockIsSettledWhenTheScreenComesBack() {
        val stub = StubBackend().start()
        // Accepts the upload and never answers, so the publish is still running when the lock comes.
        val stalled = ServerSocket(0)
        // Kept so the finally block can restore the old value or clear it if there was none.
        val previousServer = System.getProperty("noko.api.server")
        // An 8x8 RGB image encoded as PNG gives the character an avatar file to upload.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Signs in and saves a character of the user's own, keeping the entry so the finally block
        // can delete it.
        val entry = runBlocking {
            SettingsManager.initBasic()
            SettingsManager.initSecure()
            System.setProperty("noko.api.server", stub.baseUrl)
            AuthManager.init()
            AuthManager.devLogin("harbor")
            val avatar = AvatarStorage.saveBytes(png, "recovery-keeper")
            PersonaEntry(id = "recovery-keeper", type = PersonaType.CHARACTER, name = "Tide Warden", avatarFileName = avatar)
                .also { SettingsManager.saveEntry(it) }
        }
        // Moved only after sign-in, so the token is already issued and only the publish traffic
        // reaches the silent socket.
        System.setProperty("noko.api.server", "http://127.0.0.1:${stalled.localPort}")
        try {
            runComposeUiTest {
                // Toggling this removes the screen from composition and brings it back under the
                // same "shell" key.
                var shellShown by mutableStateOf(true)
                var outcome: SubmitOutcome? = null
                // Stands where the app keeps the tab shell's state while the PIN gate replaces it.
                setContent {
                    val shellStates = rememberSaveableStateHolder()
                    if (shellShown) shellStates.SaveableStateProvider("shell") { ExploreSubmitScreen(onBack = {}, onSubmitted = { outcome = it }) }
                }
                onNodeWithText("Use one of my characters").performClick()
                // The list comes from the settings store, which delivers it from its own IO scope.
                waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Tide Warden")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Tide Warden").performScrollTo().performClick()
                waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Publish")).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Publish").performScrollTo().performClick()
                // The Publish button is gone once publishing has started, so the hide below lands
                // mid-publish.
                waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Publish")).fetchSemanticsNodes().isEmpty() }
                // Leaves composition, lets that settle, then composes the screen again with its
                // saved state.
                shellShown = false
                waitForIdle()
                shellShown = true
                // The outcome can only arrive after the screen is back, since the socket never
                // replies.
                waitUntil(timeoutMillis = 15_000) { outcome != null }
                // A character of the user's own asks for no local copy, and nothing is left to discard.
                assertEquals(SubmitOutcome(localCopyFailed = false, cleanupFailed = false), outcome)
            }
        } finally {
            runBlocking {
                SettingsManager.deleteEntry(entry.id)
                AuthManager.signOutLocal()
            }
            if (previousServer == null) System.clearProperty("noko.api.server") else System.setProperty("noko.api.server", previousServer)
            stalled.close()
            stub.stop()
        }
    }
}
