package chat.noko.ui.components.streaming

/**
 * Drops one trailing Markdown delimiter (`***`, `**`, `~~`, `*` or a backtick) from the revealed
 * prefix, so a marker whose closing part has not been revealed yet is not rendered as raw text.
 */
internal fun stripTrailingDelimiters(text: String): String {
    // Longer markers are checked first, so a trailing "***" is dropped whole rather than only its
    // last "*".
    val trailing = listOf("***", "**", "~~", "*", "`")
    for (d in trailing) if (text.endsWith(d)) return text.dropLast(d.length)
    return text
}
