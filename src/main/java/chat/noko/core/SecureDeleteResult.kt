package chat.noko.core

import kotlinx.serialization.Serializable

/** Outcome of a secure-delete request. */
@Serializable
enum class SecureDeleteResult { ABSENT, DELETED, DELETED_WITH_WIPE_FAILURE, FILE_REMAINS }
