/*
 * Suspending wrapper that delegates to bootSecureInit and returns its result.
 */
package chat.noko.shared

import chat.noko.core.bootSecureInit

internal suspend fun secureBootStep() = bootSecureInit()
