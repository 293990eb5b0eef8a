package chat.noko.model

/**
 * Character field limits. `FormChars` and `ImportChars` are character counts;
 * `ServerBytes` are UTF-8 byte budgets.
 */
object CharacterLimits {
    /** Name cap, in codepoints. */
    const val NAME_MAX_RUNES = 40

    /**
     * Limits for form editing, counted as UTF-16 chars, so a surrogate pair counts two.
     */
    object FormChars {
        const val DESCRIPTION = 10_000
        const val PERSONALITY = 5_000
        const val SCENARIO = 5_000
        const val GREETING = 5_000
        const val EXAMPLE = 5_000
        const val ALT_GREETING = 5_000
    }

    /**
     * Limits for imported cards; EXAMPLE and DESCRIPTION allow more here than the server byte
     * budgets.
     */
    object ImportChars {
        const val NAME = 255
        const val DESCRIPTION = 10_000
        const val PERSONALITY = 5_000
        const val SCENARIO = 5_000
        const val GREETING = 5_000
        const val EXAMPLE = 10_000
        const val ALTERNATE_GREETINGS = 8 // count
        /**
         * Avatar cap in bytes, 10 MiB (10 × 1024 × 1024).
         */
        const val AVATAR_BYTES = 10_485_760
    }

    /** Server byte budgets (UTF-8 bytes). */
    object ServerBytes {
        /**
         * Byte budgets: an 80-byte name holds 80 ASCII letters but only 26 three-byte characters.
         */
        const val NAME = 80
        const val TAGLINE = 160
        const val DESCRIPTION = 8_000
        const val PERSONALITY = 8_000
        const val SCENARIO = 4_000
        const val GREETING = 4_000
        const val EXAMPLE = 8_000
        const val ALT_GREETING = 4_000
        /**
         * Counts of items, not bytes.
         */
        const val ALT_GREETINGS = 8
        const val CARD_TAGS = 12
    }
}
