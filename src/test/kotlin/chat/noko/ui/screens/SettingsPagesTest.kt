/*
 * Drives four settings pages and checks that each user action reaches SettingsManager. Every test
 * first sets the values it depends on inside runBlocking before composing, because the settings
 * store is shared across tests. Each wait polls the stored flow, not the UI, so passing means the
 * value was written. Appearance covers theme, pure black and language, then restores them. The
 * biometric, reply length and CE key pages each check one stored effect.
 */
package chat.noko.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

@OptIn(ExperimentalTestApi::class)
class SettingsPagesTest {
    @Test
    fun appearancePersistsThePickedThemeAndAmoled() = runComposeUiTest {
        runBlocking {
            SettingsManager.initBasic()
            SettingsManager.setThemeMode(ThemeMode.SYSTEM)
            SettingsManager.setAmoledMode(false)
            // All three appearance values are reset first so "Dark", "Pure black" and the language
            // menu start from the system defaults.
            SettingsManager.setAppLanguage("system")
        }
        setContent { AppearanceScreen(onBack = {}) }
        onNodeWithText("Dark").performClick()
        // The theme must be stored before "Pure black" is looked up.
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.themeMode.first() } == ThemeMode.DARK }
        // Pure black is offered only once the shown theme is dark.
        onNodeWithText("Pure black").performClick()
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.amoledMode.first() } }
        // The language menu lists the languages by their own names and stores the tag.
        onNodeWithText("System default").performClick()
        // The entry is matched by its own-language name, and "ru" is the tag the test expects
        // stored for it.
        onNodeWithText("Русский").performClick()
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.appLanguage.first() } == "ru" }
        // Restores the three appearance values for the tests that follow.
        runBlocking {
            SettingsManager.setThemeMode(ThemeMode.SYSTEM)
            SettingsManager.setAmoledMode(false)
            SettingsManager.setAppLanguage("system")
        }
    }

    @Test
    fun biometricUnavailableContinueTurnsTheLockOffAndUnlocks() = runComposeUiTest {
        runBlocking {
            SettingsManager.initBasic()
            // The lock is turned on so the screen has a lock to turn off when Continue is pressed.
            SettingsManager.setBiometricAuth(true)
        }
        var unlocked = false
        setContent { BiometricAuthScreen(onSuccess = { unlocked = true }) }
        // The wait lets the screen settle into the state that offers Continue before it is
        // clicked.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Continue")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Continue").performClick()
        waitUntil(timeoutMillis = 5_000) { unlocked }
        // Continuing both unlocks and stores the lock as off.
        assertFalse(runBlocking { SettingsManager.biometricAuth.first() })
    }

    @Test
    fun chatPreferencesEditTheDefaultReplyLength() = runComposeUiTest {
        runBlocking {
            SettingsManager.initBasic()
            // Starting from "auto" means only the click on "Long" can make the stored value
            // "long".
            SettingsManager.setReplyLength("auto")
        }
        setContent { ChatPreferencesScreen(onBack = {}) }
        onNodeWithText("Long").performClick()
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.replyLength.first() } == "long" }
        runBlocking { SettingsManager.setReplyLength("auto") }
    }

    @Test
    fun ceKeyIsSavedTrimmedAndCeModeStaysLockedWithoutAnUnlock() = runComposeUiTest {
        runBlocking {
            SettingsManager.initBasic()
            SettingsManager.initSecure()
            // An empty key at the start means the value waited for below can only come from this
            // page's save.
            SettingsManager.setApiKey("")
        }
        setContent { CeScreen(onBack = {}, onOpenModels = {}) }
        // Leading and trailing spaces are typed so the wait can check that the page trims them
        // before saving.
        onNode(hasSetTextAction()).performTextInput("  sk-or-test  ")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 5_000) { runBlocking { SettingsManager.apiKey.first() } == "sk-or-test" }
        // Signed out there is no BYOK unlock, so the CE mode switch stays off.
        onNodeWithText("Not unlocked yet").assertExists()
        // The switch is matched by being toggleable and by its label, so other "CE mode" texts are
        // ignored.
        onNode(isToggleable() and hasText("CE mode")).assertIsNotEnabled()
    }
}
