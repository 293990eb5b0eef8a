/*
 * Two-outcome result of an entry write, encodable through kotlinx.serialization.
 */
package chat.noko.core

import kotlinx.serialization.Serializable

@Serializable
enum class EntryWriteResult { SUCCESS, INTEGRITY_REFUSED }
