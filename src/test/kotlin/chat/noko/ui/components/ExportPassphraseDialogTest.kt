/*
 * Drives the export passphrase dialog through its two checks in order. A passphrase under 8
 * characters is refused first, then a confirmation that does not match. Only a matching pair of at
 * least 8 characters reaches onConfirm. The callback records its argument, so a null value means
 * the export was blocked.
 */
package chat.noko.ui.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.ui.theme.NokoTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ExportPassphraseDialogTest {
    @Test
    fun passphraseMustBeLongAndConfirmedBeforeExport() = runComposeUiTest {
        var confirmed: String? = null
        setContent {
            NokoTheme { ExportPassphraseDialog(exportCount = 2, onConfirm = { confirmed = it }, onDismiss = {}) }
        }
        // Taken in composition order: the first editable field is the passphrase and the second
        // its confirmation.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("short")
        fields[1].performTextInput("short")
        onNodeWithText("Export").performClick()
        onAllNodesWithText("Use at least 8 characters.").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        assertNull(confirmed)

        fields[0].performTextReplacement("correct horse")
        // Both values are 13 characters long, so the length check passes and the one-letter
        // difference tests only the match check.
        fields[1].performTextReplacement("correct house")
        onNodeWithText("Export").performClick()
        onAllNodesWithText("Passphrases don't match.").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        assertNull(confirmed)

        fields[1].performTextReplacement("correct horse")
        onNodeWithText("Export").performClick()
        waitForIdle()
        // waitForIdle lets the click finish being handled before the captured value is read.
        assertEquals("correct horse", confirmed)
    }
}
