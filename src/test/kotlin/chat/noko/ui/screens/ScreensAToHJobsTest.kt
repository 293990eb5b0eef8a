/*
 * Covers three separate jobs: applyCeMode switching the stored model and preset, the tap and
 * long-press behaviour of a folder chip, and the treatments bench forcing the update sunset state.
 * The first test runs without any UI against SettingsManager; the others compose a single piece of
 * UI and read the state objects it writes.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import chat.noko.core.SettingsManager
import chat.noko.core.UpdateManager
import chat.noko.model.ChatFolder
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class ScreensAToHJobsTest {
    @Test
    fun ceModeSelectsACeModelAndTurningItOffGoesBackToSelkie() = runBlocking {
        SettingsManager.initBasic()
        SettingsManager.setSelectedModel("selkie")
        applyCeMode(true)
        assertEquals(true, SettingsManager.ceModeEnabled.first())
        assertEquals("deepseek/deepseek-v4-flash-0731", SettingsManager.selectedModelId.first())
        // Turning CE mode on also stores the chosen model's context length.
        assertEquals(1_048_576, SettingsManager.selectedModelContextLength.first())

        // Off always returns to Selkie with the default preset.
        applyCeMode(false)
        assertEquals("selkie", SettingsManager.selectedModelId.first())
        assertEquals("default", SettingsManager.selectedPresetId.first())

        // A model the user already picked from the CE list is kept.
        SettingsManager.setSelectedModel("a/b")
        applyCeMode(true)
        assertEquals("a/b", SettingsManager.selectedModelId.first())
        // Leaves the shared settings as other tests expect them.
        applyCeMode(false)
    }

    @Test
    fun folderChipTapTogglesTheFilterAndLongPressOpensTheEditor() = runComposeUiTest {
        val folder = ChatFolder(name = "Work")
        // Plain state holders are passed to the chip, which writes them; the test reads their
        // value directly.
        val selected = mutableStateOf<String?>(null)
        val editTarget = mutableStateOf<ChatFolder?>(null)
        setContent {
            // The chip is hosted inside a LazyRow item.
            LazyRow { item { FolderChipItemContent(folder, selected, editTarget, NokoHaptics()) } }
        }
        onNodeWithText("Work").performClick()
        waitForIdle()
        assertEquals(folder.id, selected.value)
        onNodeWithText("Work").performClick()
        waitForIdle()
        // A second tap on the same chip clears the filter back to null.
        assertNull(selected.value)
        onNodeWithText("Work").performTouchInput { longClick() }
        waitForIdle()
        // The long press hands over the whole folder object, not just its id.
        assertEquals(folder, editTarget.value)
    }

    @Test
    fun treatmentsBenchShowsTheSunsetScreen() = runComposeUiTest {
        setContent { TreatmentsScreen(onBack = {}) }
        // performScrollTo brings the entry into view first, since the bench can be longer than the
        // window.
        onNodeWithText("Sunset screen").performScrollTo().performClick()
        waitForIdle()
        assertEquals(true, UpdateManager.state.value?.sunset)
        // Resets the global update state that the click forced, so later tests don't see a sunset.
        UpdateManager.debugForce(false, false)
    }
}
