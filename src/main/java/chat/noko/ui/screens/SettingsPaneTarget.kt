/*
 * Identifies one settings pane by its route, parent route and depth.
 */
package chat.noko.ui.screens

internal data class SettingsPaneTarget(
    val depth: Int,
    val route: SettingsRoute,
    val parent: SettingsRoute?,
)
