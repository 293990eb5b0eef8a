package chat.noko.ui.components

/** A section of the character editor. */
enum class CharacterSection { PERSONALITY, FIRST_MESSAGE, LOOK, MODIFIERS, IMAGES }
