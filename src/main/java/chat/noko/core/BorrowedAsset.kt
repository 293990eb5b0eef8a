package chat.noko.core

import kotlinx.serialization.Serializable

@Serializable
data class BorrowedAsset(
    val kind: AssetKind,
    val ownerId: String,
    val fileName: String,
    /** Defaults to STRICT when absent from serialized data. **/
    val compatibility: BorrowedAssetCompatibility = BorrowedAssetCompatibility.STRICT,
)
