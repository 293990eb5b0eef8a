package chat.noko.core

import kotlin.text.CharCategory

// Single-line cap for display names, counted in code points.
const val NAME_MAX_CODE_POINTS: Int = 40

private const val ZERO_WIDTH_SPACE = '\u200B'

/** ASCII whitespace, U+0085, U+00A0 and the Unicode space/line/paragraph separators. */
private fun isGoSpace(c: Char): Boolean =
    when (c) {
        '\t', '\n', '\u000B', '\u000C', '\r', ' ', '\u0085', '\u00A0' -> true
        else ->
            when (c.category) {
                CharCategory.SPACE_SEPARATOR,
                CharCategory.LINE_SEPARATOR,
                CharCategory.PARAGRAPH_SEPARATOR,
                -> true
                else -> false
            }
    }

/** Counts Unicode code points, not UTF-16 units. */
private fun codePointLength(s: String): Int {
    var n = 0
    var i = 0
    while (i < s.length) {
        // A lone surrogate counts as one code point, matching takeCodePoints.
        i += if (Character.isHighSurrogate(s[i]) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) 2 else 1
        n++
    }
    return n
}

/** First [max] code points of [s], surrogate-safe. */
private fun takeCodePoints(s: String, max: Int): String {
    if (max <= 0) return ""
    var n = 0
    var i = 0
    while (i < s.length) {
        // Checked before advancing, so a pair that starts at the cap is never split.
        if (n == max) return s.substring(0, i)
        i += if (Character.isHighSurrogate(s[i]) && i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) 2 else 1
        n++
    }
    return s
}

/**
 * Neutralize literal tag names of the prompt's own bracket sections by inserting a
 * zero-width space. Case-sensitive.
 */
fun String.neutralizeProfileTags(): String =
    this
        .replace("character_profile", "character$ZERO_WIDTH_SPACE" + "profile")
        .replace("persona_profile", "persona$ZERO_WIDTH_SPACE" + "profile")
        .replace("shared_scene", "shared$ZERO_WIDTH_SPACE" + "scene")

/**
 * Reduce a user-authored display name to a prompt-injection-safe single line:
 * brackets/quotes stripped, control characters become spaces, the member-mention
 * delimiter "***" stripped, runs of spaces collapsed, trimmed, and length-capped.
 * Non-ASCII is preserved. Operates on code points; unpaired surrogates pass through.
 */
fun String.safeName(): String {
    val raw = this
    // Supplementary code points are copied as whole pairs before any check, so only BMP characters
    // can be dropped or turned into spaces.
    val stripped = buildString {
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            if (Character.isHighSurrogate(c) && i + 1 < raw.length && Character.isLowSurrogate(raw[i + 1])) {
                append(c).append(raw[i + 1]) // supplementary code point, kept whole
                i += 2
                continue
            }
            when {
                c == '<' || c == '>' || c == '"' -> Unit // drop
                Character.isISOControl(c) -> append(' ') // control characters (Cc only)
                else -> append(c)
            }
            i++
        }
    }
    // Runs after bracket stripping, so "*<*>*" also loses its stars; four stars leave one behind.
    val noStars = stripped.replace("***", "")
    // Only plain spaces collapse, which merges the spaces that replaced control characters; other
    // separators are left to the trim.
    val collapsed = buildString {
        var prevSpace = false
        for (c in noStars) {
            if (c == ' ') {
                if (prevSpace) continue
                prevSpace = true
            } else {
                prevSpace = false
            }
            append(c)
        }
    }
    // Trims every isGoSpace character, including U+00A0 and Unicode separators, not just ASCII.
    var out = collapsed.trim { isGoSpace(it) }
    if (codePointLength(out) > NAME_MAX_CODE_POINTS) {
        // Cutting at the cap can end on a space that was mid-name, so it is trimmed again; the
        // result may then be shorter than 40 code points.
        out = takeCodePoints(out, NAME_MAX_CODE_POINTS)
        out = out.trimEnd(' ')
    }
    return out
}
