package chat.noko.ui.screens.explore

import org.jetbrains.compose.resources.StringResource

/** Which character budget the draft overruns. */
internal data class SubmitOverrun(
    val labelRes: StringResource,
    val trimChars: Int,
)
