package chat.noko.core.platform

/** Key attestation is not available on desktop, so no chain is returned. */
suspend fun attestKeyChain(challenge: ByteArray): List<String>? = null
