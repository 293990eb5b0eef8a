package chat.noko.model

import kotlinx.serialization.Serializable

/**
 * One character bundled in an `.nokc` file. Image data is carried as base64 strings.
 */
@Serializable
data class NokcCharacter(
    val entry: PersonaEntry,
    val avatarBase64: String? = null,
    val wallpaperBase64: String? = null,
    val galleryBase64: List<String> = emptyList(),
)
