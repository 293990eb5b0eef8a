/*
 * Four serializable submit stages; declaration order fixes each constant's ordinal value.
 */
package chat.noko.ui.screens.explore

import kotlinx.serialization.Serializable

@Serializable
enum class SubmitPhase {
    EDITABLE,
    PUBLISHING,
    REMOTE_SUCCEEDED,
    COMPLETED,
}
