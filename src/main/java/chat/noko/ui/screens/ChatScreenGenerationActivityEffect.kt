package chat.noko.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.time.Clock

/** Stamps the last-activity time with "now" while a reply is generating; when it is not,
 *  the stamp is left untouched. */
internal suspend fun chatScreenGenerationActivityEffect(
    isGenerating: State<Boolean>,
    lastActivityAt: MutableState<Long>,
) {
    // The stamp is taken only once per run of this effect, so it marks the moment generation was
    // seen, not a continuous update.
    if (isGenerating.value) {
        lastActivityAt.value = Clock.System.now().toEpochMilliseconds()
    }
}
