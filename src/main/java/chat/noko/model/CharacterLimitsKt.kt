@file:JvmName("CharacterLimitsKt")

package chat.noko.model

/** Accepts `new` if it fits within `maxChars`, or if it is shorter than `old`. */
fun acceptsEdit(new: String, old: String, maxChars: Int): Boolean =
    new.length <= maxChars || new.length < old.length

/** Codepoint (rune) count: a surrogate pair counts as one. */
internal fun runeCount(s: String): Int {
    // A lone surrogate, or a high one at the end, counts as one rune by itself.
    var n = 0
    var i = 0
    while (i < s.length) {
        val c = s[i]
        // Skips the low half so "a😀" counts 2, not 3.
        if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) i++
        n++; i++
    }
    // Empty string gives zero.
    return n
}

/** Codepoint-capped `acceptsEdit`. */
fun acceptsEditRunes(new: String, old: String, maxRunes: Int): Boolean =
    runeCount(new) <= maxRunes || new.length < old.length

/** UTF-8 byte-capped `acceptsEdit`. */
fun acceptsEditBytes(new: String, old: String, maxBytes: Int): Boolean =
    new.encodeToByteArray().size <= maxBytes || new.length < old.length
