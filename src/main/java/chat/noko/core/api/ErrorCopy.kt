package chat.noko.core.api

/**
 * User-facing error messages, one per kind of failure.
 */
data class ErrorCopy(
    /** Generic / unclassified failure. */
    val generic: String,
    /** Host could not be reached. */
    val unreachable: String,
    /** Server could not be reached. */
    val serverUnreachable: String,
    /** Request timed out. */
    val timeout: String,
    /** TLS handshake failed. */
    val tlsFailed: String,
    /** Network failure. */
    val network: String,
    /** Device is offline. */
    val offline: String,
)
