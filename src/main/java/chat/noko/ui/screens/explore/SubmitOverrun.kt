package chat.noko.ui.screens.explore

import org.jetbrains.compose.resources.StringResource

/** Which character budget the draft overruns. */
private data class SubmitOverrun(
    val labelRes: StringResource,
    val trimChars: Int,
)
