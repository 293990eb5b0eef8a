/*
 * Models each settings destination as a case of one sealed, serializable type, so every route and
 * its arguments can be encoded and matched exhaustively.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaType
import kotlinx.serialization.Serializable

/**
 * Typed routes for the settings navigation stack.
 */
@Serializable
internal sealed interface SettingsRoute {
    /**
     * Data objects carry no arguments, so each such route has one instance and equals only itself.
     */
    @Serializable data object Settings : SettingsRoute
    @Serializable data object ChatPreferences : SettingsRoute
    @Serializable data class Personas(val type: PersonaType) : SettingsRoute
    /**
     * The id may be null, so this route can be built with only a persona type.
     */
    @Serializable data class PersonaEdit(val type: PersonaType, val id: String?) : SettingsRoute
    @Serializable data object Models : SettingsRoute
    @Serializable data object Appearance : SettingsRoute
    @Serializable data object Polkit : SettingsRoute
    @Serializable data object NokoLabs : SettingsRoute
    /**
     * CharacterImportRouteSource must also be serializable for this class to encode.
     */
    @Serializable data class CharacterImport(
        val operationId: String,
        val source: CharacterImportRouteSource,
    ) : SettingsRoute
    @Serializable data object UsageLimits : SettingsRoute
    @Serializable data object Account : SettingsRoute
    @Serializable data class ExploreDetail(val id: String) : SettingsRoute
    @Serializable data object Security : SettingsRoute
    @Serializable data object DeviceLink : SettingsRoute
    @Serializable data object Treatments : SettingsRoute
    @Serializable data object Ce : SettingsRoute
}
