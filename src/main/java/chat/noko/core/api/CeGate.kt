package chat.noko.core.api

/**
 * Whether a call should go directly to OpenRouter with the user's own
 * key instead of through the server proxy.
 *
 * Requires all four:
 *   1. [signedIn]
 *   2. [ceModeEnabled]
 *   3. [hasByok]         — user actually set their own key
 *   4. a non-blank [apiKey]
 */
public fun ceDirectEligible(
    signedIn: Boolean,
    ceModeEnabled: Boolean,
    hasByok: Boolean,
    apiKey: String,
): Boolean = signedIn && ceModeEnabled && hasByok && apiKey.isNotBlank()
