package chat.noko.core

/**
 * Coarse age bracket derived from a self-reported date of birth. Only this
 * bucket is sent, as its [wire] token.
 */
enum class AgeBracket(
    /** Stable wire token sent to the server. Never change casing or spelling casually: the server matches these exact strings. */
    val wire: String,
) {
    /** Under 13. */
    Under13("under13"),

    /** 13 through 17. */
    Teen("teen"),

    /** 18 or older. */
    Adult("adult"),
    ;

    /**
     * Lookup is an exact, case-sensitive match on the wire token, so any other casing or an
     * unknown token yields null rather than a default bracket.
     */
    companion object {
        /** Parse a bracket from its [wire] token; null for anything unrecognized. */
        fun fromWire(value: String): AgeBracket? = entries.firstOrNull { it.wire == value }
    }
}
