package chat.noko.core

import chat.noko.model.ChatMessage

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

/**
 * Checks on text: code points, script detection, and the scan that stops a streamed reply when
 * the model starts writing the user's lines or replays an earlier reply word for word.
 */
object NokoGuard {
    /** A scan hit: [label] is shown to the user, [code] names the reason. */
    data class Hit(val label: String, val code: String)

    const val CODE_IMPERSONATION = "impersonation"
    const val CODE_REPLAY = "replay"

    /** A reply that repeats this many characters of an earlier reply verbatim is a replay. */
    private const val REPLAY_MIN_CHARS = 400

    fun codePointsOf(text: String): IntArray = text.toCodePointArray()

    fun isLetterCodePoint(cp: Int): Boolean = Character.isLetter(cp)

    /** True when most letters are Han, kana or hangul. */
    fun isCjkDominant(text: String): Boolean {
        var letters = 0
        var cjk = 0
        for (cp in codePointsOf(text)) {
            if (!isLetterCodePoint(cp)) continue
            letters++
            when (Character.UnicodeScript.of(cp)) {
                Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL -> cjk++
                else -> Unit
            }
        }
        return letters > 0 && cjk * 2 > letters
    }

    /**
     * Scans the reply so far. Text inside [blockTags] blocks is skipped. A line that opens as the
     * user ([selfName]) speaking, as `Name:` or `[Name]`, is an impersonation; a stretch of an
     * earlier assistant reply repeated verbatim is a replay. Other cast members' lines are not
     * hits here: the group turn is cut at them instead.
     */
    fun scan(
        contentBuffer: String,
        selfName: String?,
        speakerName: String,
        priorMessages: List<ChatMessage>,
        castOtherNames: List<String>,
        blockTags: List<String>,
    ): Hit? {
        var text = contentBuffer
        for (tag in blockTags) {
            text = text.replace(Regex("<" + Regex.escape(tag) + ">[\\s\\S]*?(</" + Regex.escape(tag) + ">|$)"), "")
        }
        val user = selfName?.trim()?.takeIf { it.isNotEmpty() && !it.equals(speakerName.trim(), ignoreCase = true) }
        val userNames = listOfNotNull(user, "{{user}}").filterNot { n -> castOtherNames.any { it.equals(n, ignoreCase = true) } }
        for (line in text.lineSequence()) {
            val l = line.trimStart().removePrefix("**").trimStart()
            if (userNames.any { n -> l.startsWith("$n:", ignoreCase = true) || l.startsWith("[$n]", ignoreCase = true) }) {
                return Hit("The reply began speaking for you, so it was stopped.", CODE_IMPERSONATION)
            }
        }
        if (text.length >= REPLAY_MIN_CHARS) {
            val window = text.takeLast(REPLAY_MIN_CHARS)
            if (priorMessages.any { it.role == ChatMessage.Role.ASSISTANT && !it.guardBlocked && it.content.contains(window) }) {
                return Hit("The reply repeated an earlier message, so it was stopped.", CODE_REPLAY)
            }
        }
        return null
    }
}
