/*
 * Small crypto helpers: random bytes from one shared SecureRandom, lookup of an algorithm in the
 * cryptography library's default provider, and the desktop way to replace a seal key, which is to
 * forget it in SecureStorage.
 */
package chat.noko.core.platform

import dev.whyoleg.cryptography.CryptographyAlgorithm
import dev.whyoleg.cryptography.CryptographyAlgorithmId
import dev.whyoleg.cryptography.CryptographyProvider
import java.security.SecureRandom

/**
 * One instance, created when the file is first used and shared by every call.
 */
private val secureRandom = SecureRandom()

/** [size] bytes from the system's secure random source. */
fun secureRandomBytes(size: Int): ByteArray = ByteArray(size).also { secureRandom.nextBytes(it) }

/** The default provider's implementation of [id]; throws when the platform lacks it. */
fun <A : CryptographyAlgorithm> requireAlgorithm(id: CryptographyAlgorithmId<A>): A =
    CryptographyProvider.Default.get(id)

/**
 * Replaces the seal key of [label] with a fresh one, so what was sealed under the old key can no
 * longer be read; the caller re-seals what it still needs. Desktop keys carry no biometric
 * binding, so [requireBiometric] and [invalidateOnEnrollment] change nothing here. A key wrapped
 * by the PIN is left alone: replacing it would orphan the PIN blob.
 */
fun rebuildSealKey(label: String, requireBiometric: Boolean, invalidateOnEnrollment: Boolean) {
    // Checked before forgetting, because a PIN-gated key must survive this call.
    if (SecureStorage.isPinGated(label)) return
    SecureStorage.forgetSealKey(label)
}
