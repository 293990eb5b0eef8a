package chat.noko.ui.util

/**
 * Constant names are the only contract this enum defines; it carries no data.
 */
enum class StoryMood { QUESTION, CLIFFHANGER, DEEP }
