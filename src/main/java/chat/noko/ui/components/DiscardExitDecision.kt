package chat.noko.ui.components

import kotlinx.serialization.Serializable

@Serializable
internal enum class DiscardExitDecision {
    EXIT,
    CONFIRM,
    BLOCK,
}
