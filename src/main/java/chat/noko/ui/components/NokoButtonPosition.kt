package chat.noko.ui.components

/** Where an item sits in a connected group, which decides its corner shapes. */
enum class NokoButtonPosition {
    Single,
    Leading,
    Middle,
    Trailing,
}
