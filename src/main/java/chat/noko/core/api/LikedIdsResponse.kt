/*
 * Carries a list of string ids through kotlinx serialization.
 */
package chat.noko.core.api

import kotlinx.serialization.Serializable

/**
 * A missing ids field decodes to an empty list.
 */
@Serializable
internal data class LikedIdsResponse(val ids: List<String> = emptyList())
