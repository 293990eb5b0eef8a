/*
 * Unit-checks pure UI helpers without a composition: nickname rules, account and device labels,
 * badge lookup, the date input mask and its cursor mapping, quota window arithmetic, and the
 * inline image and emphasis parsers.
 */
package chat.noko.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.ui.text.AnnotatedString
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.account_badge_staff
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UtilJobsTest {
    @Test
    fun nicknameRulesAndSanitising() {
        assertTrue(isValidNickname("noko.fan_42"))
        // length, charset, separator at an end, two separators in a row
        listOf("ab", "a".repeat(33), "Noko", "no ko", ".noko", "noko-", "a._b").forEach {
            assertFalse(isValidNickname(it), it)
        }
        // Lowercases and drops characters outside the allowed set, so "Noko.Fan!" becomes
        // "noko.fan".
        assertEquals("noko.fan", sanitizeNicknameInput("Noko.Fan!"))
    }

    @Test
    fun accountLabels() {
        assertEquals("Mar 2021", memberSinceLabel("2021-03-15T10:00:00Z"))
        // Month 13 and text that is not a date both give null rather than a label.
        assertNull(memberSinceLabel("2021-13-01"))
        assertNull(memberSinceLabel("garbage"))
        assertEquals("", relativeTimeLabel("not a date"))
        // An old timestamp falls back to month and year.
        assertEquals("Jan 2020", relativeTimeLabel("2020-01-05T00:00:00Z"))
        assertTrue(isPremiumTier("Premium"))
        assertFalse(isPremiumTier(null))
        // Android agents mention Linux; the more specific token wins.
        assertEquals("Android", deviceLabel("Mozilla/5.0 (Linux; Android 14)"))
        assertEquals(DeviceKind.IPHONE, deviceKind("Mozilla/5.0 (iPhone; CPU iPhone OS 17 like Mac OS X)"))
        assertEquals(DeviceKind.LINUX, deviceKind("Mozilla/5.0 (X11; Linux x86_64)"))
        assertEquals(DeviceKind.UNKNOWN, deviceKind(null))
    }

    @Test
    fun badgesMapSlugsAndFallBack() {
        val staff = badgeVisual("staff")
        assertEquals(Res.string.account_badge_staff, staff.nameRes)
        assertEquals(BadgeTone.ERROR, staff.tone)
        // Slugs match case-sensitively: "Staff" is unknown, keeps its slug and gets the
        // question-mark icon.
        val unknown = badgeVisual("Staff")
        assertEquals("Staff", unknown.slug)
        assertEquals(Icons.Rounded.QuestionMark, unknown.icon)
    }

    @Test
    fun dateMaskFormatsAndMapsCursor() {
        // Digits past the eighth are dropped, so nine digits still give 12/25/2024.
        assertEquals("12/25/2024", DateMask.format("122520249"))
        assertEquals("12/2", DateMask.format("122"))
        val t = dateVisualTransformation.filter(AnnotatedString("1225"))
        assertEquals("12/25", t.text.text)
        // Offset 4 after "1225" is offset 5 in "12/25" because of the inserted slash; the reverse
        // maps 5 back to 4.
        assertEquals(5, t.offsetMapping.originalToTransformed(4))
        assertEquals(4, t.offsetMapping.transformedToOriginal(5))
        // Short input never maps past the masked text.
        assertEquals(1, dateVisualTransformation.filter(AnnotatedString("1")).offsetMapping.originalToTransformed(8))
    }

    @Test
    fun quotaWindowsAndRemaining() {
        // The argument is in milliseconds: 18,001,000 ms is 18,001 s, which leaves 17,999 s to the
        // next window boundary, while at 0 a whole window remains.
        assertEquals(17_999L, secondsUntilWindowEnd(18_001_000L))
        assertEquals(QUOTA_WINDOW_SECONDS, secondsUntilWindowEnd(0L))
        // 1,000 ms is one second into the week, so one second less than a week remains.
        assertEquals(QUOTA_WEEK_SECONDS - 1, secondsUntilWeekEnd(1_000L))
        // Overspend floors at zero before credit is added.
        assertEquals(500L, quotaRemainingMicros(1_000L, 4_000L, 500L))
        val snap = chat.noko.core.auth.UsageSnapshot(
            cost_used_micros = 1_000, cost_limit_micros = 2_000,
            weekly_cost_used_micros = 9_000, weekly_cost_limit_micros = 8_000, credit_micros = 500,
        )
        // Window: 2,000 − 1,000 + 500 = 1,500. Week: 8,000 − 9,000 floors at 0, plus 500 = 500.
        assertEquals(1_500L, snap.remainingWithCreditsMicros())
        assertEquals(500L, snap.weeklyRemainingWithCreditsMicros())
    }

    @Test
    fun inlineImagesAndEmphasis() {
        assertEquals(
            listOf(MessageSegment.Prose("Look"), MessageSegment.Image("Beach Day"), MessageSegment.Prose("nice")),
            splitInlineImages("Look\n<img> Beach Day </img>\nnice"),
        )
        assertEquals("a\nb", stripInlineImages("a\n<img>x</img>\nb"))
        // The range runs from the "<" of <img> at index 2 to the ">" of </img> at index 13, both
        // inclusive.
        assertEquals(listOf(2..13), inlineImageTagRanges("hi<img>x</img>!"))
        // Single- and double-asterisk markers are both removed, keeping their text.
        assertEquals("She smiles. Hello", stripEmphasisMarkers("*She smiles.* **Hello**"))
    }
}
