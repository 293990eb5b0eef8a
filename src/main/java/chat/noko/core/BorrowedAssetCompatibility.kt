package chat.noko.core

import kotlinx.serialization.Serializable

/** STRICT: the file name carries the owner id. LEGACY_EXACT: an older exact
 * file name that is only checked against the asset kind. **/
@Serializable
enum class BorrowedAssetCompatibility {
    /**
     * Names with the form "<prefix>_<ownerId>_<token>.jpg".
     */
    STRICT,
    LEGACY_EXACT,
}
