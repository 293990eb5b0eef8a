package chat.noko.core

/**
 * Code points, not UTF-16 units — emoji and accented characters count as one.
 */
internal fun String.toCodePointArray(): IntArray {
    val out = IntArray(length)
    var n = 0
    var i = 0
    while (i < length) {
        val ch = this[i]
        // A high surrogate without a following low surrogate is kept as its own unit rather than
        // dropped.
        if (ch.isHighSurrogate() && i + 1 < length && this[i + 1].isLowSurrogate()) {
            val high = ch.code - 0xD800
            val low = this[i + 1].code - 0xDC00
            // Example: U+1F600 arrives as D83D DE00, giving high 0x3D and low 0x200.
            out[n++] = 0x10000 + (high shl 10) + low
            i += 2
        } else {
            out[n++] = ch.code
            i++
        }
    }
    // The array is sized for the worst case of no pairs, so it is trimmed only when pairs were
    // merged.
    return if (n == out.size) out else out.copyOf(n)
}
