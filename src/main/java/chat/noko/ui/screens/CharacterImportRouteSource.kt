/*
 * Serializable two-value enum marking an import route as internal or external.
 */
package chat.noko.ui.screens

import kotlinx.serialization.Serializable

@Serializable
enum class CharacterImportRouteSource {
    INTERNAL,
    EXTERNAL,
}
