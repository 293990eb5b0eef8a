package chat.noko.model

// Describes a single modifier: its id, its kind and, for choices, the values it can take.
data class ModifierDescriptor(
    val id: String,
    val kind: ModifierKind,
    val values: List<String> = emptyList(), // ordered choice values (empty for toggles)
)
