package chat.noko.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import chat.noko.core.auth.UsageSnapshot
import chat.noko.core.platform.NokoConfig
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_percent
import chat.noko.shared.resources.settings_account_usage
import chat.noko.shared.resources.settings_account_usage_split
import chat.noko.shared.resources.settings_account_usage_split_cached
import chat.noko.shared.resources.settings_account_usage_status_critical
import chat.noko.shared.resources.settings_account_usage_status_full
import chat.noko.shared.resources.settings_account_usage_status_low
import chat.noko.shared.resources.settings_account_usage_status_plenty
import chat.noko.shared.resources.settings_account_usage_total
import chat.noko.shared.resources.settings_account_usage_weekly
import chat.noko.ui.components.NokoUsageBar
import chat.noko.ui.components.NokoUsageMeter
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.NokoMotionSpeed
import chat.noko.ui.util.formatTokens
import org.jetbrains.compose.resources.stringResource

// Content of the usage card: the cost meter, the optional weekly bar and, in debug builds,
// the raw cost and token totals.
@Composable
private fun ColumnScope.usageCardContent(snap: UsageSnapshot?, loading: Boolean, reduceMotion: Boolean) {
    if (snap == null) {
        // No snapshot yet: no progress value while loading, otherwise an empty meter.
        NokoUsageMeter(
            icon = Icons.Rounded.DataUsage,
            title = stringResource(Res.string.settings_account_usage),
            progress = if (loading) null else 0f,
            reduceMotion = reduceMotion,
        )
        UsageResetRow()
        return
    }
    val used = snap.cost_used_micros
    val limit = snap.cost_limit_micros
    // A limit of zero or less means no limit: remaining becomes Long.MAX_VALUE, so the meter can
    // never read as exhausted.
    val remaining = if (limit > 0) (limit - used).coerceAtLeast(0L) else Long.MAX_VALUE
    val exhausted = limit > 0 && remaining < 2000L
    // Guarded so a missing limit never divides by zero; overspend clamps to 1. Example: 4,500,000
    // used of 5,000,000 gives 0.9, which shows as critical.
    val fraction = if (limit > 0) (used.toFloat() / limit).coerceIn(0f, 1f) else 0f
    // Treated as exhausted when fewer than 2,000 microdollars remain.
    val displayFraction = if (exhausted) 1f else fraction
    val chipText = stringResource(
        when {
            exhausted -> Res.string.settings_account_usage_status_full
            fraction >= 0.9f -> Res.string.settings_account_usage_status_critical
            fraction >= 0.8f -> Res.string.settings_account_usage_status_low
            else -> Res.string.settings_account_usage_status_plenty
        }
    )

    // The warn flag uses the same 0.9 threshold as the critical status.
    NokoUsageMeter(
        icon = Icons.Rounded.DataUsage,
        title = stringResource(Res.string.settings_account_usage),
        progress = displayFraction,
        reduceMotion = reduceMotion,
        warn = exhausted || fraction >= 0.9f,
        exhausted = exhausted,
        statusText = chipText,
    )

    // Weekly limit bar, only when a weekly limit is set.
    if (snap.weekly_cost_limit_micros > 0L) {
        // Weekly overspend also clamps to 1, so the bar and the percent never go past 100.
        val weeklyFraction =
            (snap.weekly_cost_used_micros.toFloat() / snap.weekly_cost_limit_micros).coerceIn(0f, 1f)
        val weeklyAnim = animateFloatAsState(
            targetValue = weeklyFraction,
            animationSpec = LocalNokoMotion.current.effects(NokoMotionSpeed.SLOW),
            label = "weeklyFill",
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(Res.string.settings_account_usage_weekly), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // toInt() rounds down, so 0.999 shows as 99 percent.
            Text(stringResource(Res.string.common_percent, (weeklyAnim.value * 100).toInt()), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Keyed on the State object, so the same lambda is kept across recompositions and the bar
        // reads the animated value each time it calls it.
        val weeklyProgress = remember(weeklyAnim) { { weeklyAnim.value } }
        NokoUsageBar(progress = weeklyProgress, reduceMotion = reduceMotion)
    }

    if (NokoConfig.isDebug) {
        Text(
            stringResource(Res.string.settings_account_usage_total, formatMicros(used), formatMicros(limit)),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Token breakdown; the cached count is shown only when non-zero.
        val tokensText = if (snap.cached_tokens > 0) {
            stringResource(
                Res.string.settings_account_usage_split_cached,
                formatTokens(snap.prompt_tokens),
                formatTokens(snap.cached_tokens),
                formatTokens(snap.completion_tokens),
            )
        } else {
            stringResource(Res.string.settings_account_usage_split, formatTokens(snap.prompt_tokens), formatTokens(snap.completion_tokens))
        }
        Text(tokensText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // The reset row also appears when there is no snapshot.
    UsageResetRow()
}
