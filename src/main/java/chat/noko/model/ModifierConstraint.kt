package chat.noko.model

import kotlinx.serialization.Serializable

/** Whether a modifier takes one of several values or is simply on or off. */
enum class ModifierKind { CHOICE, TOGGLE }

/** A modifier a character requires; [value] is the forced choice (null for toggles). */
@Serializable
data class ModifierConstraint(
    val id: String,
    val value: String? = null,
)
