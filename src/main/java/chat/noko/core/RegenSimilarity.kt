package chat.noko.core

/**
 * Wording-similarity gate behind regen offers: token-trigram overlap of new content
 * against prior replies, plus the wire cap for the priors.
 */
object RegenSimilarity {
    /** openingSimilar trigram-overlap threshold. */
    const val OPENING_THRESHOLD = 0.5
    /** fullSimilar trigram-overlap threshold. */
    const val FULL_THRESHOLD = 0.3
    /** Minimum trigrams in the new content before the gate engages at all. */
    const val MIN_TRIGRAMS = 10
    /** Opening window compared: the first N tokens. */
    const val OPENING_TOKENS = 25
    /** Priors fetched per regen offer. */
    const val WIRE_PRIOR_LIMIT = 2
    /** Each fetched prior is truncated to this many characters before it hits the wire. */
    const val WIRE_PRIOR_MAX_CHARS = 1200

    fun isTooSimilar(newContent: String, priors: List<String>): Boolean {
        val newTokens = tokens(newContent)
        val newTri = trigrams(newTokens)
        // Short content never counts as too similar, whatever the priors are; 12 tokens give
        // exactly 10 trigrams.
        if (newTri.size < MIN_TRIGRAMS) return false
        // With fewer than 3 tokens in the opening window this set is empty and only the full-text
        // check applies.
        val newOpeningTri = trigrams(newTokens.take(OPENING_TOKENS))
        return priors.any { prior ->
            val priorTokens = tokens(prior)
            if (newOpeningTri.isNotEmpty()) {
                val priorOpeningTri = trigrams(priorTokens.take(OPENING_TOKENS))
                // Ratios divide by the new content's trigram count, so a long prior containing all
                // of it still scores 1.0.
                val openingHits = newOpeningTri.count { priorOpeningTri.contains(it) }
                // Opening match wins early at half overlap; otherwise the full text needs 30%,
                // e.g. 6 of 20 trigrams.
                if (openingHits.toDouble() / newOpeningTri.size >= OPENING_THRESHOLD) return@any true
            }
            val priorTri = trigrams(priorTokens)
            val fullHits = newTri.count { priorTri.contains(it) }
            fullHits.toDouble() / newTri.size >= FULL_THRESHOLD
        }
    }

    /** The wording-similarity wire cap: first [WIRE_PRIOR_MAX_CHARS] chars (surrogate-safe). */
    fun truncateForWire(text: String): String {
        if (text.length <= WIRE_PRIOR_MAX_CHARS) return text
        var end = WIRE_PRIOR_MAX_CHARS
        // If char 1199 is a high surrogate its pair would be split, so 1199 chars are returned.
        if (Character.isHighSurrogate(text[end - 1])) end-- // never split a surrogate pair
        return text.substring(0, end)
    }

    /**
     * Tokenizer: for CJK-dominant text, one token per letter code point; otherwise runs of
     * letters (apostrophes included), lowercased, with tokens of <= 2 chars dropped.
     */
    internal fun tokens(text: String): List<String> {
        val points = NokoGuard.codePointsOf(text)
        if (NokoGuard.isCjkDominant(text)) {
            // CJK text keeps every letter, including single characters, because words there are
            // not space-separated.
            return points.filter { NokoGuard.isLetterCodePoint(it) }.map(::codePointToString)
        }
        val out = ArrayList<String>()
        val current = StringBuilder()

        fun add() {
            val token = current.toString().lowercase()
            current.setLength(0)
            // Length is measured in UTF-16 units after lowercasing, so a two-char apostrophe token
            // like "'s" is dropped.
            if (token.length > 2) out += token
        }
        for (cp in points) {
            // Apostrophes stay inside a word run ("didn't" stays one token).
            if (NokoGuard.isLetterCodePoint(cp) || cp == '\''.code) {
                current.append(codePointToString(cp))
            } else {
                if (current.isNotEmpty()) add()
            }
        }
        if (current.isNotEmpty()) add()
        return out
    }

    /** Overlapping token trigrams as a set (joined with \u0000, tokens can't contain it). */
    internal fun trigrams(tokens: List<String>): Set<String> {
        if (tokens.size < 3) return emptySet()
        val out = HashSet<String>(tokens.size)
        for (i in 0..tokens.size - 3) {
            out.add("${tokens[i]}\u0000${tokens[i + 1]}\u0000${tokens[i + 2]}")
        }
        return out
    }

    private fun codePointToString(cp: Int): String =
        if (cp <= 0xFFFF) {
            cp.toChar().toString()
        } else {
            // Standard UTF-16 encoding: 0x1F600 gives offset 0xF600, high 0xD83D, low 0xDE00.
            val o = cp - 0x10000
            "${(0xD800 + (o shr 10)).toChar()}${(0xDC00 + (o and 0x3FF)).toChar()}"
        }
}
