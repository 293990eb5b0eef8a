package chat.noko.ui.screens

import kotlinx.serialization.Serializable

/**
 * Values serialize by constant name, so renaming either constant breaks stored data.
 */
@Serializable
internal enum class CharacterImportRouteSource {
    INTERNAL,
    EXTERNAL,
}
