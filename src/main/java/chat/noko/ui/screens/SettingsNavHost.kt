package chat.noko.ui.screens

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import chat.noko.model.PersonaType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

private const val SETTINGS_PANE_COUNT = 3

private val settingsRouteJson = Json {
    ignoreUnknownKeys = true
    // Saved stacks carry this discriminator key, so renaming it or a registered subclass makes
    // older saved stacks decode to the Settings fallback.
    classDiscriminator = "routeType"
    serializersModule = SerializersModule {
        // Every SettingsRoute type must be registered here, or saving a stack that contains it
        // fails.
        polymorphic(SettingsRoute::class) {
            subclass(SettingsRoute.Settings::class, SettingsRoute.Settings.serializer())
            subclass(SettingsRoute.ChatPreferences::class, SettingsRoute.ChatPreferences.serializer())
            subclass(SettingsRoute.Account::class, SettingsRoute.Account.serializer())
            subclass(SettingsRoute.UsageLimits::class, SettingsRoute.UsageLimits.serializer())
            subclass(SettingsRoute.Security::class, SettingsRoute.Security.serializer())
            subclass(SettingsRoute.DeviceLink::class, SettingsRoute.DeviceLink.serializer())
            subclass(SettingsRoute.Ce::class, SettingsRoute.Ce.serializer())
            subclass(SettingsRoute.Personas::class, SettingsRoute.Personas.serializer())
            subclass(SettingsRoute.PersonaEdit::class, SettingsRoute.PersonaEdit.serializer())
            subclass(SettingsRoute.CharacterImport::class, SettingsRoute.CharacterImport.serializer())
            subclass(SettingsRoute.Appearance::class, SettingsRoute.Appearance.serializer())
            subclass(SettingsRoute.Polkit::class, SettingsRoute.Polkit.serializer())
            subclass(SettingsRoute.NokoLabs::class, SettingsRoute.NokoLabs.serializer())
            subclass(SettingsRoute.Treatments::class, SettingsRoute.Treatments.serializer())
            subclass(SettingsRoute.Models::class, SettingsRoute.Models.serializer())
            subclass(SettingsRoute.ExploreDetail::class, SettingsRoute.ExploreDetail.serializer())
        }
    }
}

/**
 * The whole back stack is saved as one JSON string, and restore always yields at least one route.
 */
private val settingsStackSaver = Saver<SnapshotStateList<SettingsRoute>, String>(
    save = { encodeSettingsRouteStack(it) },
    restore = { decodeSettingsRouteStack(it).toMutableStateList() },
)

/**
 * Null means the root list itself. With no else branch, each new route needs a mapping here.
 */
fun settingsRootDestination(route: SettingsRoute?): SettingsRootDestination? = when (route) {
    null, SettingsRoute.Settings -> null
    SettingsRoute.Account,
    SettingsRoute.UsageLimits,
    SettingsRoute.Security,
    SettingsRoute.DeviceLink,
    SettingsRoute.Ce,
    SettingsRoute.Models,
    is SettingsRoute.ExploreDetail -> SettingsRootDestination.ACCOUNT
    SettingsRoute.ChatPreferences -> SettingsRootDestination.CHAT_PREFERENCES
    is SettingsRoute.Personas ->
        if (route.type == PersonaType.CHARACTER) SettingsRootDestination.CHARACTERS else SettingsRootDestination.PERSONAS
    is SettingsRoute.PersonaEdit ->
        if (route.type == PersonaType.CHARACTER) SettingsRootDestination.CHARACTERS else SettingsRootDestination.PERSONAS
    is SettingsRoute.CharacterImport -> SettingsRootDestination.CHARACTERS
    SettingsRoute.Appearance -> SettingsRootDestination.APPEARANCE
    SettingsRoute.Polkit -> SettingsRootDestination.PRIVACY_APP_LOCK
    SettingsRoute.NokoLabs -> SettingsRootDestination.NOKO_LABS
    SettingsRoute.Treatments -> SettingsRootDestination.TREATMENTS
}

fun encodeSettingsRouteStack(routes: List<SettingsRoute>): String =
    settingsRouteJson.encodeToString(ListSerializer(SettingsRoute.serializer()), routes)

/**
 * Never returns an empty list: malformed input and an encoded empty list both fall back to a stack
 * holding only Settings.
 */
fun decodeSettingsRouteStack(encoded: String): List<SettingsRoute> =
    runCatching {
        settingsRouteJson.decodeFromString(ListSerializer(SettingsRoute.serializer()), encoded)
    }
        .getOrElse { emptyList() }
        .ifEmpty { listOf(SettingsRoute.Settings) }

// Picks a pane other than the selected one: the first free pane, otherwise the least visible one.
fun reusableSettingsPaneSlot(
    paneCount: Int,
    selectedPane: Int,
    occupied: (Int) -> Boolean,
    alpha: (Int) -> Float,
): Int {
    // Needs at least one pane besides the selected one, otherwise minBy throws. With 3 panes, pane
    // 1 selected, all occupied, and alphas 0.4 and 0.2 for panes 0 and 2, pane 2 is picked. On
    // equal alpha, the lower index wins.
    val candidates = (0 until paneCount).filter { it != selectedPane }
    return candidates.firstOrNull { !occupied(it) }
        ?: candidates.minBy { alpha(it) }
}
