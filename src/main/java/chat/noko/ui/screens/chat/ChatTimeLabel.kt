package chat.noko.ui.screens

import chat.noko.ui.util.relativeTimeLabel
import kotlin.time.Instant

/** How long ago [epochMs] was, in the same words as other relative times ("3d ago"). */
fun chatTimeLabel(epochMs: Long): String = relativeTimeLabel(Instant.fromEpochMilliseconds(epochMs).toString())
