package chat.noko.core

import kotlin.math.ln

/**
 * A tiny, dependency-free BM25 ranker for local "cross-chat long-term memory".
 *
 * Each document is scored against the query with Okapi BM25 (k1 = 1.5,
 * b = 0.75), using plain lexical retrieval.
 */
object ChatMemoryIndex {
    private val STOPWORDS = setOf(
        "the", "a", "an", "and", "or", "but", "if", "then", "than", "that", "this",
        "these", "those", "is", "are", "was", "were", "be", "been", "being", "am",
        "do", "does", "did", "doing", "have", "has", "had", "having", "i", "you",
        "he", "she", "it", "we", "they", "me", "him", "her", "us", "them", "my",
        "your", "his", "its", "our", "their", "of", "to", "in", "on", "at", "by",
        "for", "with", "from", "as", "into", "about", "over", "under", "just",
        "not", "no", "so", "up", "down", "out", "off", "again", "very", "can",
        "will", "would", "could", "should", "what", "when", "where", "who", "how",
        "why", "there", "here", "all", "any",
    )

    private const val K1 = 1.5
    private const val B = 0.75

    internal fun tokenize(text: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        fun flush() {
            if (sb.isNotEmpty()) {
                val t = sb.toString()
                // Tokens of one or two characters are dropped, and stopwords are checked after
                // lowercasing.
                if (t.length > 2 && t !in STOPWORDS) out.add(t)
                sb.clear()
            }
        }
        for (c in text) {
            if (c.isLetterOrDigit()) sb.append(c.lowercaseChar()) else flush()
        }
        flush()
        return out
    }

    /** A scored match. [index] is the position in [documents]; [score] is BM25. */
    data class Hit(val index: Int, val score: Double, val content: String)

    // The scored result is a function of (ordered documents, query, limit,
    // minScore), so the last result is memoized and reused when the inputs are
    // unchanged.
    private class Memo(
        val size: Int,
        val contentHash: Int,
        val query: String,
        val limit: Int,
        val minScore: Double,
        val hits: List<Hit>,
    )

    private var memo: Memo? = null

    /** Test-only: drop the memo so each scenario scores a fresh corpus. */
    internal fun clearMemoForTest() {
        memo = null
    }

    /**
     * Ranks [documents] against [query] by BM25. Returns the top [limit] with a
     * score strictly above [minScore], best first. Deterministic.
     */
    fun search(
        documents: List<String>,
        query: String,
        limit: Int,
        minScore: Double = 0.0,
    ): List<Hit> {
        // No documents or a non-positive limit returns early without touching the memo.
        if (documents.isEmpty() || limit <= 0) return emptyList()
        // `contentHash` catches a same-size corpus of different text.
        val contentHash = documents.hashCode()
        memo?.let { m ->
            if (
                m.size == documents.size &&
                m.contentHash == contentHash &&
                m.query == query &&
                m.limit == limit &&
                m.minScore == minScore
            ) return m.hits
        }
        val result = searchUncached(documents, query, limit, minScore)
        memo = Memo(documents.size, contentHash, query, limit, minScore, result)
        return result
    }

    internal fun searchUncached(
        documents: List<String>,
        query: String,
        limit: Int,
        minScore: Double,
    ): List<Hit> {
        // A query word repeated in the query is scored once.
        val queryTerms = tokenize(query).distinct()
        if (queryTerms.isEmpty()) return emptyList()

        val docTerms = documents.map { tokenize(it) }
        val lengths = docTerms.map { it.size }
        val avgLen = lengths.sum().toDouble() / lengths.size
        // Every document tokenized to nothing, so the average length is zero; returning here
        // avoids dividing by it in the term-frequency step.
        if (avgLen == 0.0) return emptyList()

        // Query-term frequencies per document, then the number of documents
        // containing each query term (for IDF).
        val querySet = queryTerms.toHashSet()
        val docFreqs = docTerms.map { tokens ->
            val f = HashMap<String, Int>(queryTerms.size)
            for (t in tokens) if (t in querySet) f[t] = (f[t] ?: 0) + 1
            f
        }
        val df = HashMap<String, Int>(queryTerms.size)
        for (f in docFreqs) for (q in f.keys) df[q] = (df[q] ?: 0) + 1

        val n = documents.size.toDouble()
        val scored = ArrayList<Hit>(documents.size)
        for (i in documents.indices) {
            // Empty documents still count toward n and the average length but can never match.
            if (docTerms[i].isEmpty()) continue
            val freq = docFreqs[i]
            var score = 0.0
            for (q in queryTerms) {
                val f = freq[q] ?: continue
                val dfq = df[q] ?: continue
                // The "1 +" inside the log keeps IDF positive even for a term in every document:
                // with n = 4 and dfq = 4, idf = ln(1 + 0.5 / 4.5) ≈ 0.105.
                val idf = ln(1.0 + (n - dfq + 0.5) / (dfq + 0.5))
                // Term-frequency saturation with length normalization against the average.
                val tf = f * (K1 + 1.0) / (f + K1 * (1.0 - B + B * lengths[i] / avgLen))
                score += idf * tf
            }
            if (score > minScore) scored.add(Hit(i, score, documents[i]))
        }
        // The sort is stable, so equal scores keep document order, which keeps results
        // deterministic.
        return scored.sortedByDescending { it.score }.take(limit)
    }
}
