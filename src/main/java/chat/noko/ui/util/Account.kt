/*
 * Turns raw account data into display text and icons: it checks and filters nicknames, labels
 * plans from a tier string, builds join-month and relative-time labels from ISO-8601 timestamps,
 * and sorts user-agent strings into device kinds. relativeTimeLabel falls back to memberSinceLabel
 * for times 30 days or older. deviceLabel and deviceIcon both go through deviceKind, so they
 * always agree on the device. Nothing here keeps state, but relativeTimeLabel reads the system
 * clock.
 */
package chat.noko.ui.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.LaptopMac
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.TabletMac
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_account_plan_free
import chat.noko.shared.resources.settings_account_plan_premium
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Indexed by month number minus one. The names are fixed English text, not localized.
 */
private val monthAbbrev =
    listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * Valid means 3 to 32 characters, no separator at either end and no two separators in a row. For
 * example "a.b" passes, "ab" is too short and "a..b" fails in the loop below.
 */
fun isValidNickname(s: String): Boolean {
    if (s.length !in 3..32) return false
    // Uppercase letters fail here, so "Abc" is rejected even though sanitizeNicknameInput would
    // turn it into "abc".
    if (!s.all { (it in 'a'..'z') || (it in '0'..'9') || it == '.' || it == '_' || it == '-' }) {
        return false
    }
    if (s.first() == '.' || s.first() == '_' || s.first() == '-') return false
    if (s.last() == '.' || s.last() == '_' || s.last() == '-') return false
    // Checks each adjacent pair, so "a._b" fails at i = 2, where '.' is followed by '_'.
    var i = 1
    while (i < s.length) {
        val a = s[i - 1]
        val b = s[i]
        if ((a == '.' || a == '_' || a == '-') && (b == '.' || b == '_' || b == '-')) return false
        i++
    }
    return true
}

/** Strip characters that aren't part of a valid nickname and lowercase. */
fun sanitizeNicknameInput(raw: String): String =
    raw.lowercase()
        .filter { (it in 'a'..'z') || (it in '0'..'9') || it == '.' || it == '_' || it == '-' }
        .take(32)

/**
 * Matching ignores case, and null gives false, so any tier other than "premium" is treated as
 * free.
 */
fun isPremiumTier(tier: String?): Boolean = tier.equals("premium", true)

@Composable
fun accountPlanLabel(tier: String?): String =
    stringResource(
        if (isPremiumTier(tier)) Res.string.settings_account_plan_premium
        else Res.string.settings_account_plan_free,
    )

/** "Mon YYYY" from an ISO-8601 timestamp, or null if it can't be parsed. */
fun memberSinceLabel(createdAtIso: String?): String? {
    if (createdAtIso == null) return null
    // This is only a shape check: the year part is copied without checking its digits.
    // "2024-03-15T10:00:00Z" gives "Mar 2024", and "2024-3-1" fails because "3-" is not a number.
    if (createdAtIso.length < 7 || createdAtIso[4] != '-') return null
    val year = createdAtIso.substring(0, 4)
    val month = createdAtIso.substring(5, 7).toIntOrNull() ?: return null
    if (month !in 1..12) return null
    return "${monthAbbrev[month - 1]} $year"
}

fun relativeTimeLabel(iso: String?): String {
    if (iso == null) return ""
    // Returns an empty string when Instant.parse rejects the text, for example a date with no time
    // or offset.
    val then = runCatching { Instant.parse(iso) }.getOrNull() ?: return ""
    // Rounds toward zero, so 7199 seconds gives "1h ago". A timestamp in the future gives a
    // negative value and shows "just now".
    val secs = (Clock.System.now() - then).inWholeSeconds
    return when {
        secs < 60 -> "just now"
        secs < 3600 -> "${secs / 60}m ago"
        secs < 86_400 -> "${secs / 3600}h ago"
        // 2,592,000 seconds is 30 days. Older times fall through to the "Mon YYYY" label.
        secs < 2_592_000 -> "${secs / 86_400}d ago"
        else -> memberSinceLabel(iso) ?: ""
    }
}

/**
 * The first match wins. "android" is checked before "linux", and "iphone" before "mac", so more
 * specific tokens that appear together with general ones still decide the kind. A null agent
 * becomes "" and gives UNKNOWN.
 */
fun deviceKind(userAgent: String?): DeviceKind {
    val u = userAgent?.lowercase().orEmpty()
    return when {
        "android" in u -> DeviceKind.ANDROID
        "iphone" in u -> DeviceKind.IPHONE
        "ipad" in u -> DeviceKind.IPAD
        "ios" in u -> DeviceKind.IOS
        "mac" in u || "darwin" in u -> DeviceKind.MAC
        "windows" in u -> DeviceKind.WINDOWS
        "linux" in u -> DeviceKind.LINUX
        "desktop" in u -> DeviceKind.DESKTOP
        else -> DeviceKind.UNKNOWN
    }
}

fun deviceLabel(userAgent: String?): String = deviceKind(userAgent).label

/**
 * This when has no else branch, so it must list every DeviceKind value to compile.
 */
fun deviceIcon(userAgent: String?): ImageVector =
    when (deviceKind(userAgent)) {
        DeviceKind.ANDROID -> Icons.Rounded.Android
        DeviceKind.IPHONE, DeviceKind.IOS -> Icons.Rounded.PhoneIphone
        DeviceKind.IPAD -> Icons.Rounded.TabletMac
        DeviceKind.MAC -> Icons.Rounded.LaptopMac
        DeviceKind.WINDOWS, DeviceKind.LINUX, DeviceKind.DESKTOP -> Icons.Rounded.Computer
        DeviceKind.UNKNOWN -> Icons.Rounded.Devices
    }
