package chat.noko.core

import kotlinx.coroutines.sync.withLock

/**
 * Serialises the block with saves on the same mutex; block is not suspending, so it cannot wait
 * inside the lock.
 */
private suspend fun <T> ChatStorage.withStore(block: () -> T): T = mutex.withLock(block)
