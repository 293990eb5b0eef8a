package chat.noko.core

/**
 * Splits streamed reply text into plain content and tagged blocks: text between `<tag>` and
 * `</tag>` for a tag in [blockTags] comes out as a [Block]; a `<think>` section that is not one of
 * them is stripped. Text may arrive in any pieces; a tag cut across two pieces is held back until
 * the next piece decides it. [flush] ends the text: held-back text and an unclosed block come out.
 */
class ThinkTagStripper(private val blockTags: List<String>) {
    data class Block(val tag: String, val text: String)
    data class Result(val content: String, val blocks: List<Block>)

    private val tags = (blockTags + THINK_TAG).distinct()
    private val pending = StringBuilder()
    private val inner = StringBuilder()
    private var open: String? = null

    fun feed(text: String): Result {
        pending.append(text)
        return drain(final = false)
    }

    fun flush(): Result = drain(final = true)

    private fun drain(final: Boolean): Result {
        val content = StringBuilder()
        val blocks = mutableListOf<Block>()
        while (true) {
            val tag = open
            if (tag == null) {
                val lt = pending.indexOf("<")
                if (lt < 0) { content.append(pending); pending.clear(); break }
                content.append(pending, 0, lt); pending.delete(0, lt)
                val opened = tags.firstOrNull { pending.startsWith("<$it>") }
                if (opened != null) { open = opened; pending.delete(0, opened.length + 2); continue }
                // A piece that ends inside what may still become an opening tag waits for more text.
                if (!final && tags.any { "<$it>".startsWith(pending) }) break
                content.append('<'); pending.delete(0, 1)
            } else {
                val close = "</$tag>"
                val at = pending.indexOf(close)
                if (at >= 0) {
                    inner.append(pending, 0, at); pending.delete(0, at + close.length)
                    closeBlock(tag, blocks)
                    continue
                }
                if (final) { inner.append(pending); pending.clear(); closeBlock(tag, blocks); break }
                // Keep back a tail that may be the start of the closing tag.
                val keep = (minOf(close.length - 1, pending.length) downTo 1).firstOrNull { close.startsWith(pending.substring(pending.length - it)) } ?: 0
                inner.append(pending, 0, pending.length - keep); pending.delete(0, pending.length - keep)
                break
            }
        }
        return Result(content.toString(), blocks)
    }

    private fun closeBlock(tag: String, blocks: MutableList<Block>) {
        if (tag in blockTags) blocks += Block(tag, inner.toString())
        inner.clear()
        open = null
    }

    private companion object {
        const val THINK_TAG = "think"
    }
}
