package chat.noko.model.api

import kotlinx.serialization.Serializable

// Output-truncation signal carried in a stream chunk as `noko_truncated`,
// with an optional reason.
@Serializable
data class TruncationSignal(val reason: String? = null)
