/*
 * Composes three NokoTheme variants in one pass and records what each exposes. It keeps the
 * background of each, the light theme's primary colour and body font, and the motion settings of
 * the dark AMOLED theme. Reduce motion is switched on first and off in the finally block, so that
 * motion must report reduced and hand out a SnapSpec. The assertions then check how LIGHT and DARK
 * resolve, that the background is pure black only for dark AMOLED, the brand purple, and a
 * non-default font.
 */
package chat.noko.ui.theme

import androidx.compose.animation.core.SnapSpec
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import chat.noko.core.SettingsManager
import chat.noko.core.ThemeMode
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.NokoMotion
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertIs

@OptIn(ExperimentalTestApi::class)
class NokoThemeTest {
    @Test
    fun modesAmoledFontsAndReduceMotion() = try { runComposeUiTest {
        runBlocking { SettingsManager.setReduceMotion(true) }
        val backgrounds = mutableMapOf<String, Color>()
        var primaryLight = Color.Unspecified
        var family: FontFamily? = null
        var motion: NokoMotion? = null
        var modes = emptyList<Boolean>()
        setContent {
            modes = listOf(resolveDarkTheme(ThemeMode.LIGHT), resolveDarkTheme(ThemeMode.DARK))
            NokoTheme(darkTheme = true, amoled = true) {
                backgrounds["amoled"] = MaterialTheme.colorScheme.background
                motion = LocalNokoMotion.current
            }
            // The same dark theme without amoled, showing the black comes from that flag alone.
            NokoTheme(darkTheme = true) { backgrounds["dark"] = MaterialTheme.colorScheme.background }
            NokoTheme(darkTheme = false, amoled = true) {
                backgrounds["light"] = MaterialTheme.colorScheme.background
                primaryLight = MaterialTheme.colorScheme.primary
                family = MaterialTheme.typography.bodyLarge.fontFamily
            }
        }
        waitForIdle()
        assertEquals(listOf(false, true), modes)
        assertEquals(Color.Black, backgrounds["amoled"])
        assertNotEquals(Color.Black, backgrounds["dark"])
        // AMOLED is ignored in light mode.
        assertNotEquals(Color.Black, backgrounds["light"])
        assertEquals(nokoBrandPurple, primaryLight)
        // Any font family other than the default passes.
        assertNotEquals(FontFamily.Default, family)
        // The store delivers the flag from its own IO scope, which waitForIdle() does not wait for.
        waitUntil(timeoutMillis = 10_000) { motion?.reduced == true }
        // Under reduced motion, spatial<Float>() must give a SnapSpec, so movement jumps instead
        // of animating.
        assertIs<SnapSpec<Float>>(motion!!.spatial<Float>())
    } } finally {
        runBlocking { SettingsManager.setReduceMotion(false) }
    }
}
