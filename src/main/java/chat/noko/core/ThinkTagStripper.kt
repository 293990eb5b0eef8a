/*
 * Parses streamed text with a small state machine. feed appends each delta to pending, and drain
 * consumes it while inside tracks the open tag. Outside a tag, text goes to content; inside, it is
 * dropped for think tags or appended to a Block for the open tag. Call feed for every delta and
 * flush once at the end, which releases held-back text and resets state so the instance can be
 * reused. Helper functions below handle template variables, string arguments and version ordering.
 */
package chat.noko.core

/**
 * Splits streamed reply text as it arrives: `<think>`/`<thinking>` sections are dropped, and the
 * text of each `<tag>…</tag>` whose tag is in [blockTags] is routed to its block. A tag cut
 * between two deltas is held back until it is complete.
 */
class ThinkTagStripper(blockTags: List<String>) {
    data class Block(val tag: String, val text: String)

    /** What one delta yields: plain content, and block text by tag in order. */
    data class Output(val content: String, val blocks: List<Block>)

    private val dropTags = setOf("think", "thinking")
    /**
     * The drop tags are always recognised, even when blockTags omits them. A name listed in both
     * is dropped, not routed.
     */
    private val tags: Set<String> = blockTags.toSet() + dropTags
    /**
     * Unconsumed text, possibly a partial tag, carried over between feed calls.
     */
    private val pending = StringBuilder()
    /**
     * Lowercase name of the open tag, or null outside any tag.
     */
    private var inside: String? = null

    fun feed(text: String): Output {
        pending.append(text)
        return drain(final = false)
    }

    /** Releases whatever is held back; an unclosed block keeps its text. */
    fun flush(): Output {
        val out = drain(final = true)
        pending.setLength(0)
        inside = null
        return out
    }

    private fun drain(final: Boolean): Output {
        val content = StringBuilder()
        val blocks = mutableListOf<Block>()
        fun emit(text: String) {
            if (text.isEmpty()) return
            val tag = inside
            when {
                tag == null -> content.append(text)
                tag in dropTags -> Unit
                // Consecutive text for the same tag merges into one Block within a single Output.
                blocks.lastOrNull()?.tag == tag -> blocks[blocks.lastIndex] = Block(tag, blocks.last().text + text)
                else -> blocks += Block(tag, text)
            }
        }
        while (pending.isNotEmpty()) {
            val tag = inside
            if (tag == null) {
                val lt = pending.indexOf("<")
                if (lt < 0) { emit(pending.toString()); pending.setLength(0); break }
                emit(pending.substring(0, lt)); pending.delete(0, lt)
                val gt = pending.indexOf(">")
                if (gt < 0) {
                    // Could still become an opening tag: wait for more text.
                    if (!final && tags.any { "<$it>".startsWith(pending.toString().lowercase()) }) break
                    emit("<"); pending.delete(0, 1); continue
                }
                // A tag matches only as exactly <name>, in any case; attributes or spaces make it
                // plain text. Only the "<" is emitted before rescanning, so "<x<think>" still
                // finds the tag.
                val name = pending.substring(1, gt).lowercase()
                if (name in tags) { inside = name; pending.delete(0, gt + 1) }
                else { emit("<"); pending.delete(0, 1) }
            } else {
                val close = "</$tag>"
                // Only the closing tag of the open tag ends it, matched in any case. Other tags
                // inside are plain block text.
                val at = pending.toString().lowercase().indexOf(close)
                if (at >= 0) {
                    emit(pending.substring(0, at)); pending.delete(0, at + close.length); inside = null
                    continue
                }
                // Keep a tail that may be the start of the closing tag.
                var keep = 0
                // Example: with close "</think>" and pending "abc</th", the longest suffix that
                // starts the close tag is "</th". keep is 4 and "abc" is emitted. On flush nothing
                // is kept.
                if (!final) for (k in minOf(close.length - 1, pending.length) downTo 1) {
                    if (close.startsWith(pending.substring(pending.length - k).lowercase())) { keep = k; break }
                }
                emit(pending.substring(0, pending.length - keep)); pending.delete(0, pending.length - keep)
                break
            }
        }
        return Output(content.toString(), blocks)
    }
}

/** Replaces `{{char}}` and `{{user}}` (any case) with the names. */
fun replaceTemplateVars(text: String, charName: String, userName: String): String =
    text.replace("{{char}}", charName, ignoreCase = true).replace("{{user}}", userName, ignoreCase = true)

/** Fills the `%1$s` (or `%s`) slot of a string resource read without arguments. */
fun withArg(template: String, arg: String): String =
    if (template.contains("%1\$s")) template.replace("%1\$s", arg) else template.replace("%s", arg)

/** Compares dotted versions number by number ("1.10" > "1.9"); a missing part counts as 0. */
fun compareVersions(a: String, b: String): Int {
    // Splits on dots and hyphens; non-numeric parts count as 0, and only a lowercase leading v is
    // removed. Example: "v1.10-2" against "1.9" compares [1,10,2] with [1,9]; 10 > 9 gives a
    // positive result. "1.0-beta" equals "1.0".
    val pa = a.trim().removePrefix("v").split('.', '-').map { it.toIntOrNull() ?: 0 }
    val pb = b.trim().removePrefix("v").split('.', '-').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val c = (pa.getOrElse(i) { 0 }).compareTo(pb.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
