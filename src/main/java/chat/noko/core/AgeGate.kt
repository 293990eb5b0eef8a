package chat.noko.core

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Pure, deterministic age math: DOB to age bracket, and DOB validity. No
 * platform, clock, or locale dependency: `today` is always passed in, so these are
 * unit-testable with fixed dates and identical on every target.
 */
object AgeGate {
    /** From this age on, the user is in the [AgeBracket.Teen] bracket. */
    const val TEEN_AGE: Int = 13

    /** From this age on, the user is in the [AgeBracket.Adult] bracket. */
    const val ADULT_AGE: Int = 18

    /** Earliest plausible birth year; anything older is rejected as invalid. */
    const val EARLIEST_YEAR: Int = 1900

    /**
     * The [AgeBracket] for someone born on [birth], evaluated against [today].
     * Age is the number of whole years elapsed. A future DOB falls into the
     * youngest bracket ([AgeBracket.Under13]).
     */
    fun bracketFor(
        birth: LocalDate,
        today: LocalDate,
    ): AgeBracket {
        // Thresholds are birthdays, not day counts. For a birth on 2010-06-15, the teen threshold
        // is 2023-06-15: the day before is still Under13, and that day itself is Teen.
        val teenFrom = birth.plus(TEEN_AGE, DateTimeUnit.YEAR)
        val adultFrom = birth.plus(ADULT_AGE, DateTimeUnit.YEAR)
        return when {
            // Strict less-than makes the birthday itself the first day of the older bracket.
            today < teenFrom -> AgeBracket.Under13
            today < adultFrom -> AgeBracket.Teen
            else -> AgeBracket.Adult
        }
    }

    /** True when [date] is an acceptable birth date: not in the future and not before [EARLIEST_YEAR]. */
    fun isAcceptableBirthDate(
        date: LocalDate,
        today: LocalDate,
    ): Boolean = date.year >= EARLIEST_YEAR && date <= today

    /**
     * Parse an eight-digit `DDMMYYYY` string into a valid birth [LocalDate], or
     * null if it is incomplete, malformed, or not an acceptable birth date
     * ([isAcceptableBirthDate]).
     */
    fun dateOrNull(
        digits: String,
        today: LocalDate,
    ): LocalDate? {
        // Length and digit checks come first, so the fixed substring slices and toInt below cannot
        // fail. For example, "15062010" splits into day 15, month 6, year 2010.
        if (digits.length != 8 || !digits.all { it.isDigit() }) return null
        val day = digits.substring(0, 2).toInt()
        val month = digits.substring(2, 4).toInt()
        val year = digits.substring(4, 8).toInt()
        // Coarse range check only. Impossible dates such as 31 April still pass here and are
        // rejected by the constructor on the next line.
        if (month !in 1..12 || day !in 1..31) return null
        // An invalid calendar date makes the constructor throw; runCatching turns that into a null
        // result.
        val date = runCatching { LocalDate(year, month, day) }.getOrNull() ?: return null
        return date.takeIf { isAcceptableBirthDate(it, today) }
    }
}
