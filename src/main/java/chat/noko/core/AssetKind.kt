package chat.noko.core

import kotlinx.serialization.Serializable

/**
 * The kind of an image asset.
 */
@Serializable
enum class AssetKind { AVATAR, WALLPAPER, GALLERY }
