package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * Style defaults to THOUGHT and example to empty when absent from serialized data.
 */
@Serializable
data class CustomModifier(
    val tag: String,
    val label: String,
    val instruction: String,
    val style: BlockStyle = BlockStyle.THOUGHT,
    val example: String = "",
)
