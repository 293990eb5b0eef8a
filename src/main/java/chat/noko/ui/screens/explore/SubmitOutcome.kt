/*
 * Serializable record of two submit failure flags, both false unless set.
 */
package chat.noko.ui.screens.explore

import kotlinx.serialization.Serializable

@Serializable
data class SubmitOutcome(
    val localCopyFailed: Boolean = false,
    val cleanupFailed: Boolean = false,
)
