@file:JvmName("DurationsKt")

package chat.noko.ui.util

// Shared suspending-wait durations.

// Defer loading a destination after navigation.
const val NAV_LOAD_DEFER_MS = 450L
// Web-checkout poll: every 3s, up to 100 rounds (~5 min).
const val WEB_CHECKOUT_POLL_INTERVAL_MS = 3000L // paired with MAX_ROUNDS for the total wait budget
/**
 * 100 rounds at 3000 ms gives a total wait of 300 s.
 */
const val WEB_CHECKOUT_POLL_MAX_ROUNDS = 100
// Passkey bridge poll interval.
const val PASSKEY_BRIDGE_POLL_INTERVAL_MS = 3000L
