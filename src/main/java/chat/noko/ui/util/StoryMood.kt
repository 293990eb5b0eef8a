package chat.noko.ui.util

/**
 * The cold-open "story call" signal. Mood is read from how the last beat is PHRASED (a pure
 * function of the stored preview text). Constant names are the only contract this enum defines;
 * it carries no data.
 */
enum class StoryMood { QUESTION, CLIFFHANGER, DEEP }
