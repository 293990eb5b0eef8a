package chat.noko.core

import chat.noko.model.CharacterImage

/**
 * Picks which gallery image's trigger keywords the outgoing text carries. Kept pure (no DI, no state).
 */
object GalleryTrigger {

    /**
     * First gallery image, in gallery order, whose any trigger keyword appears as a whole word in [text].
     *
     * Whole-word matching means a keyword of "sad" does not fire inside "sadly", and a short keyword like "aoi"
     * does not fire inside an unrelated word like "haoi" or "caoi". A word boundary is an edge of the text or any
     * character that is not a letter or digit (Unicode-aware).
     *
     * Case-insensitive on both sides. Returns null when [text] is blank, [gallery] is empty, or nothing matched.
     */
    fun match(text: String, gallery: List<CharacterImage>): CharacterImage? {
        if (text.isBlank() || gallery.isEmpty()) return null
        val haystack = text.lowercase()
        return gallery.firstOrNull { image ->
            image.keywords.any { keyword ->
                val needle = keyword.trim().lowercase()
                // A blank or whitespace-only keyword never matches, even though an empty needle
                // would otherwise be found at index 0.
                if (needle.isEmpty()) {
                    false
                } else {
                    containsWord(haystack, needle)
                }
            }
        }
    }

    /**
     * The gallery entry whose [CharacterImage.name] matches [name]. Exact (trimmed, case-insensitive) first; else
     * the first entry whose name [name] is a prefix of. Null when [name] is blank or nothing matches.
     */
    fun byName(name: String, gallery: List<CharacterImage>): CharacterImage? {
        val wanted = name.trim().lowercase()
        if (wanted.isEmpty()) return null
        // An exact match wins over an earlier prefix match, so "Sam" picks "sam" even when
        // "Samantha" comes first in the gallery.
        gallery.firstOrNull { it.name.trim().lowercase() == wanted }?.let { return it }
        return gallery.firstOrNull { it.name.trim().lowercase().startsWith(wanted) }
    }

    /** True when [needle] occurs in [haystack] with a non-letter/non-digit character (or an edge) on both sides. */
    private fun containsWord(haystack: String, needle: String): Boolean {
        var from = 0
        while (true) {
            // Searching from idx + 1 rather than past the whole needle lets overlapping hits be
            // tried. In "haoi aoi" the first "aoi" fails the boundary before it, and the scan goes
            // on to the second, which matches.
            val idx = haystack.indexOf(needle, from)
            if (idx < 0) return false
            val before = idx - 1
            val after = idx + needle.length
            // Both sides are the lowercased text, so boundaries are judged on the same characters
            // the needle was found in.
            val boundaryBefore = before < 0 || !haystack[before].isLetterOrDigit()
            val boundaryAfter = after >= haystack.length || !haystack[after].isLetterOrDigit()
            if (boundaryBefore && boundaryAfter) return true
            from = idx + 1
        }
    }
}
