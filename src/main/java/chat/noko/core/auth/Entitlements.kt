package chat.noko.core.auth

import kotlin.time.Instant

/** The entitlement name that enables using the user's own provider keys (BYOK). */
const val ENTITLEMENT_BYOK = "byok"

/**
 * Whether [entitlements] includes an active BYOK grant as of [now]. A `null` expires_at means
 * the entitlement never lapses; a non-null one counts only while it parses and lies after [now].
 */
fun byokActive(entitlements: List<WireEntitlement>, now: Instant): Boolean =
    entitlements.any { ent ->
        ent.name == ENTITLEMENT_BYOK &&
            (ent.expires_at == null || (runCatching { Instant.parse(ent.expires_at) }.getOrNull()?.let { it > now } ?: false))
    }
