package chat.noko.ui.util

/**
 * One contiguous run of a message's content. [splitInlineImages] turns a message into an
 * ordered list of these so prose and images render in the positions they were written in.
 */
sealed interface MessageSegment {
    /**
     * Prose text is already trimmed of surrounding newlines by the splitter.
     */
    data class Prose(val text: String) : MessageSegment
    /**
     * name is the trimmed tag content and is never empty.
     */
    data class Image(val name: String) : MessageSegment
}
