/*
 * A serializable record that names an asset's kind, owner id and file name.
 */
package chat.noko.core

import kotlinx.serialization.Serializable

@Serializable
data class StagedAsset(
    val kind: AssetKind,
    val ownerId: String,
    val fileName: String,
)
