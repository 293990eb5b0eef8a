package chat.noko.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import chat.noko.core.auth.UsageSnapshot
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.usage_duration_hours_minutes
import chat.noko.shared.resources.usage_duration_minutes
import chat.noko.shared.resources.usage_resets_in_days_hours
import chat.noko.shared.resources.usage_resets_in_hours_minutes
import chat.noko.shared.resources.usage_resets_in_minutes
import kotlinx.coroutines.delay
import kotlin.time.Clock
import kotlin.ranges.coerceAtLeast
import org.jetbrains.compose.resources.stringResource

/**
 * Fixed-window quota: spend is bucketed into windows aligned to the epoch
 * (18000 s windows starting at `epoch - epoch % 18000`), weeks likewise in
 * 604800 s buckets aligned to the epoch.
 */

/** Length of one quota window in seconds (5 hours). */
internal const val QUOTA_WINDOW_SECONDS: Long = 18_000L

/** Length of one quota week in seconds. */
internal const val QUOTA_WEEK_SECONDS: Long = 604_800L

/** Smallest remaining quota, in micros, still treated as viable. */
internal const val MIN_VIABLE_REMAINING_MICROS: Long = 2_000L

internal fun secondsUntilWindowEnd(nowMs: Long): Long {
    val sec = nowMs / 1000L
    // The modulo is below the window length for non-negative times, so the result runs 1..18000
    // and reads the full window exactly on a boundary. For example, 18001 s past the epoch leaves
    // 17999 s.
    return (QUOTA_WINDOW_SECONDS - (sec % QUOTA_WINDOW_SECONDS)).coerceAtLeast(0L)
}

internal fun secondsUntilWeekEnd(nowMs: Long): Long {
    val sec = nowMs / 1000L
    // Weeks are aligned to the epoch, not to a calendar weekday.
    return (QUOTA_WEEK_SECONDS - (sec % QUOTA_WEEK_SECONDS)).coerceAtLeast(0L)
}

internal fun quotaRemainingMicros(limitMicros: Long, usedMicros: Long, creditMicros: Long): Long =
    (limitMicros - usedMicros).coerceAtLeast(0L) + creditMicros

internal fun UsageSnapshot.remainingWithCreditsMicros(): Long =
    quotaRemainingMicros(cost_limit_micros, cost_used_micros, credit_micros)

internal fun UsageSnapshot.weeklyRemainingWithCreditsMicros(): Long =
    quotaRemainingMicros(weekly_cost_limit_micros, weekly_cost_used_micros, credit_micros)

// Labels have minute resolution.

/** Time left until the current window or week resets; days and hours when more than a day away. */
@Composable
fun rememberQuotaResetCountdown(period: QuotaResetPeriod = QuotaResetPeriod.WINDOW): String {
    val remainingSec = rememberQuotaResetSeconds(period)
    // When 86400 s or more remain, minutes are dropped. For example, 90000 s reads as 1 day 1
    // hour.
    val days = (remainingSec / 86400L).toInt()
    if (days > 0) {
        val hours = ((remainingSec % 86400L) / 3600L).toInt()
        return stringResource(Res.string.usage_resets_in_days_hours, days, hours)
    }
    val (hours, minutes) = hoursMinutesOf(remainingSec)
    return if (hours > 0) {
        stringResource(Res.string.usage_resets_in_hours_minutes, hours, minutes)
    } else {
        stringResource(Res.string.usage_resets_in_minutes, minutes)
    }
}

/** Time left in the current window, formatted as a plain duration. */
@Composable
fun rememberQuotaResetDuration(): String {
    val (hours, minutes) = hoursMinutesOf(rememberQuotaResetSeconds(QuotaResetPeriod.WINDOW))
    return if (hours > 0) {
        stringResource(Res.string.usage_duration_hours_minutes, hours, minutes)
    } else {
        stringResource(Res.string.usage_duration_minutes, minutes)
    }
}

/** Ticks toward the boundary on a 30s cadence; cancels with the composition. */
@Composable
private fun rememberQuotaResetSeconds(period: QuotaResetPeriod): Long {
    // Seeded with the current time so the first frame shows a real value before the first 30 s
    // tick.
    var nowMs by remember { mutableStateOf(Clock.System.now().toEpochMilliseconds()) }
    // The key is Unit, so the loop starts once per composition and a change of period reuses the
    // running ticker.
    LaunchedEffect(Unit) {
        while (true) {
            // With a 30 s tick and minute labels, a label can lag by up to 30 s and may skip a
            // minute.
            delay(30_000L)
            nowMs = Clock.System.now().toEpochMilliseconds()
        }
    }
    return when (period) {
        QuotaResetPeriod.WINDOW -> secondsUntilWindowEnd(nowMs)
        QuotaResetPeriod.WEEKLY -> secondsUntilWeekEnd(nowMs)
    }
}

/** Shared hour/minute flooring for the countdown and duration labels — never "0h 0m". */
private fun hoursMinutesOf(remainingSec: Long): Pair<Int, Int> {
    val hours = (remainingSec / 3600L).toInt()
    // Floored to at least 1 so the label never reads "0m" while time remains; with 3599 s left
    // this gives 0h 59m, and with 30 s left it gives 0h 1m.
    val minutes = ((remainingSec % 3600L) / 60L).toInt().coerceAtLeast(1)
    return hours to minutes
}
