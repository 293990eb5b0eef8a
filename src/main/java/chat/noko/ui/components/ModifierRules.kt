package chat.noko.ui.components

import chat.noko.model.ModifierConstraint

/** How a character treats one modifier: left to the user, forced on (with a value), or forced off. */
enum class ModifierConstraintState { ANY, REQUIRED, BLOCKED }

/** A character's required and blocked modifiers, edited together. */
data class ModifierRules(
    val required: List<ModifierConstraint> = emptyList(),
    val blocked: List<String> = emptyList(),
)
