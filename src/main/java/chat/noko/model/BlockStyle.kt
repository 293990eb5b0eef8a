/*
 * Declares a serializable enum of three block styles, encoded by constant name.
 */
package chat.noko.model

import kotlinx.serialization.Serializable

@Serializable
enum class BlockStyle { THOUGHT, CHIP, QUOTE }
