package chat.noko.core

import kotlinx.serialization.Serializable

/**
 * Outcome of deleting image files.
 *
 * [remaining] lists the file names that are still not deleted. An empty
 * [remaining] means every file is gone.
 *
 * [wipeFailures] records wipe failures, which can be reported even when
 * [remaining] is empty.
 */
@Serializable
data class AssetCleanupResult(
    val remaining: List<String> = emptyList(),
    val wipeFailures: List<String> = emptyList(),
) {
    /** Every file was deleted. */
    val complete: Boolean get() = remaining.isEmpty()

    /** Complete and no wipe failure was reported. */
    val clean: Boolean get() = complete && wipeFailures.isEmpty()
}
