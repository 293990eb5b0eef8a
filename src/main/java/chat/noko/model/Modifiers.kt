package chat.noko.model

const val MODIFIER_ID_REPLY_LENGTH = "reply_length"
const val MODIFIER_ID_AUTO_FORMAT = "auto_format"
const val MODIFIER_ID_REASONING = "reasoning"

val MODIFIER_CATALOG: List<ModifierDescriptor> = listOf(
    ModifierDescriptor(
        id = MODIFIER_ID_REPLY_LENGTH,
        kind = ModifierKind.CHOICE,
        values = listOf("short", "long"),
    ),
    ModifierDescriptor(
        id = MODIFIER_ID_AUTO_FORMAT,
        kind = ModifierKind.TOGGLE,
    ),
    ModifierDescriptor(
        id = MODIFIER_ID_REASONING,
        kind = ModifierKind.TOGGLE,
    ),
)

// A required toggle is forced on, a blocked one is forced off; otherwise the user's value stands.
fun clampToggleModifier(
    id: String,
    value: Boolean,
    required: List<ModifierConstraint>,
    blocked: List<String>,
): Boolean = when {
    // Required is checked before blocked, so an id listed in both ends up on.
    required.any { it.id == id } -> true
    id in blocked -> false
    else -> value
}

// A required choice takes the constraint's value, a blocked one falls back to the default.
fun clampChoiceModifier(
    id: String,
    value: String,
    defaultValue: String,
    required: List<ModifierConstraint>,
    blocked: List<String>,
): String {
    // The first matching constraint wins if an id is required more than once; its value is not
    // checked against the descriptor's values.
    val requiredValue = required.firstOrNull { it.id == id }?.value
    // A required value overrides blocking; only a blocked, unrequired id falls back to
    // defaultValue.
    return requiredValue ?: if (id in blocked) defaultValue else value
}
