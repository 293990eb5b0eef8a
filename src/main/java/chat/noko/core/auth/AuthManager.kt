package chat.noko.core.auth

import kotlin.time.Instant

/**
 * True if the access token needs proactive refresh: expiration passed, un-parseable,
 * or within `leewaySeconds`. Pure/testable.
 */
fun accessNeedsRefresh(
    expiresAt: String?,
    now: Instant,
    leewaySeconds: Long,
): Boolean {
    // A null or unparseable expiry yields true, forcing a refresh rather than trusting an unknown
    // token.
    val exp = expiresAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?: return true
    if (exp <= now) return true
    // With leeway 60, a token expiring in 59s refreshes; one expiring in 60s does not.
    return (exp - now).inWholeSeconds < leewaySeconds
}

/**
 * Merge a server-sent user with locally-held profile fields. For the same
 * account, an empty incoming `badges` or `entitlements` list keeps the local
 * value instead of clobbering it; a non-empty incoming list takes over.
 * A different account always takes the incoming user whole.
 */
fun mergeUser(
    old: AuthUser?,
    new: AuthUser,
): AuthUser {
    // An id mismatch means an account switch, so no local fields carry over.
    if (old == null || old.id != new.id) return new
    return new.copy(
        badges = new.badges.ifEmpty { old.badges },
        entitlements = new.entitlements.ifEmpty { old.entitlements },
    )
}
