/*
 * Draws the appearance settings screen: a theme mode button group, an app icon picker when the
 * platform supplies a controller, and a group of toggles plus a language entry. Every shown value
 * is collected from SettingsManager flows as Compose state. User changes go to apply functions
 * launched in a scope tied to this composition, and the screen only changes once the flows emit
 * the new values. AppIconPickerCard keeps its in-progress and failure flags locally and passes
 * those MutableState objects to selectAppIcon so the coroutine can reset them.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Animation
import androidx.compose.material.icons.rounded.Contrast
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.SUPPORTED_LANGUAGES
import chat.noko.core.ThemeMode
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.settings_amoled
import chat.noko.shared.resources.settings_amoled_desc
import chat.noko.shared.resources.settings_amoled_desc_disabled
import chat.noko.shared.resources.settings_app_icon
import chat.noko.shared.resources.settings_app_icon_action
import chat.noko.shared.resources.settings_app_icon_change_error
import chat.noko.shared.resources.settings_app_icon_changing
import chat.noko.shared.resources.settings_app_icon_manga
import chat.noko.shared.resources.settings_app_icon_original
import chat.noko.shared.resources.settings_app_icon_pop
import chat.noko.shared.resources.settings_app_icon_stickers
import chat.noko.shared.resources.settings_app_icon_waves
import chat.noko.shared.resources.settings_dynamic_color
import chat.noko.shared.resources.settings_dynamic_color_desc
import chat.noko.shared.resources.settings_language
import chat.noko.shared.resources.settings_language_desc
import chat.noko.shared.resources.settings_language_system
import chat.noko.shared.resources.settings_reduce_motion
import chat.noko.shared.resources.settings_reduce_motion_desc
import chat.noko.shared.resources.settings_section_appearance
import chat.noko.shared.resources.settings_theme_dark
import chat.noko.shared.resources.settings_theme_light
import chat.noko.shared.resources.settings_theme_mode
import chat.noko.shared.resources.settings_theme_system
import chat.noko.shared.resources.settings_vibration
import chat.noko.shared.resources.settings_vibration_desc
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoDropdownField
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoToggleButton
import chat.noko.ui.components.NokoToggleButtonGroup
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.components.SettingsScrollColumn
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.platform.AppIconChoice
import chat.noko.ui.platform.AppIconController
import chat.noko.ui.platform.rememberAppIconController
import chat.noko.ui.platform.rememberLanguageSettingsOpener
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoCardShape
import chat.noko.ui.theme.resolveDarkTheme
import chat.noko.ui.util.persistToggle
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Builds the screen from the settings flows collected below; onBack is passed straight to the
 * scaffold.
 */
@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    // Coroutines started from this scope are cancelled when the screen leaves composition, so an
    // apply call in flight stops with it.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // The initial values only stand until each flow first emits; theme mode and language are
    // seeded from SettingsManager's current getters instead of a constant, while the toggles start
    // from fixed defaults.
    val amoledMode by SettingsManager.amoledMode.collectAsState(initial = false)
    val dynamicColor by SettingsManager.dynamicColor.collectAsState(initial = false)
    val themeMode by SettingsManager.themeMode.collectAsState(initial = SettingsManager.currentThemeMode())
    val appLanguage by SettingsManager.appLanguage.collectAsState(initial = SettingsManager.currentAppLanguage())
    val reduceMotion by SettingsManager.reduceMotion.collectAsState(initial = false)
    val vibrationEnabled by SettingsManager.hapticsEnabled.collectAsState(initial = true)
    // May be null, and it is only consulted on platforms that are neither desktop nor iOS, where a
    // null value means no language row is added.
    val languageSettingsOpener = rememberLanguageSettingsOpener()
    // Nullable; when null the icon picker card is not shown at all.
    val appIconController = rememberAppIconController()

    NokoScreenScaffold(
        title = stringResource(Res.string.settings_section_appearance),
        onBack = onBack
    ) { paddingValues ->
        SettingsScrollColumn(paddingValues) {
            // Derived from the collected theme mode on each recomposition; it enables the AMOLED
            // toggle and picks that row's description.
            val resolvedDarkTheme = resolveDarkTheme(themeMode)

            NokoListGroup(
                title = stringResource(Res.string.settings_theme_mode)
            ) {
                // The theme buttons are the group's only item, so the position is fixed as Single
                // rather than derived from an index.
                NokoListGroupItem(position = NokoButtonPosition.Single) {
                    Column(
                        modifier = Modifier.padding(nokoListItemPadding),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The list order sets both the button order and the positions passed
                        // below: SYSTEM gets index 0, LIGHT 1 and DARK 2, each with a size of 3.
                        val themeOptions = listOf(
                            ThemeMode.SYSTEM to stringResource(Res.string.settings_theme_system),
                            ThemeMode.LIGHT to stringResource(Res.string.settings_theme_light),
                            ThemeMode.DARK to stringResource(Res.string.settings_theme_dark)
                        )
                        NokoToggleButtonGroup(
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Checked state comes from the collected themeMode, not from local
                            // state, so a button shows as selected only after the new mode flows
                            // back from SettingsManager.
                            themeOptions.forEachIndexed { index, (mode, label) ->
                                NokoToggleButton(
                                    checked = themeMode == mode,
                                    onCheckedChange = { checked ->
                                        if (checked && themeMode != mode) {
                                            scope.launch {
                                                applyThemeMode(mode)
                                            }
                                        }
                                    },
                                    position = nokoButtonPositionForIndex(index, themeOptions.size),
                                    label = label,
                                    modifier = Modifier.weight(1f)
                                ) {
                                    Text(label)
                                }
                            }
                        }
                    }
                }
            }

            // The card is placed between the theme group and the appearance group only when a
            // controller exists.
            appIconController?.let { AppIconPickerCard(it) }

            // The rows are collected as composable lambdas so their count is known before drawing;
            // the platform checks below decide which rows exist, and that count feeds every row's
            // position.
            val appearanceItems = buildList<@Composable () -> Unit> {
                // The dynamic color row exists only where the platform reports support for it.
                if (PlatformInfo.supportsDynamicColor) {
                    add {
                        SettingToggleRow(
                            title = stringResource(Res.string.settings_dynamic_color),
                            description = stringResource(Res.string.settings_dynamic_color_desc),
                            checked = dynamicColor,
                            onCheckedChange = haptics.persistToggle(scope, applyDynamicColor),
                            leadingIcon = Icons.Rounded.Palette,
                            contentPadding = nokoListItemPadding
                        )
                    }
                }
                // The AMOLED row is always added, but it is disabled while the resolved theme is
                // light.
                add {
                    SettingToggleRow(
                        title = stringResource(Res.string.settings_amoled),
                        description = if (resolvedDarkTheme) {
                            stringResource(Res.string.settings_amoled_desc)
                        } else {
                            stringResource(Res.string.settings_amoled_desc_disabled)
                        },
                        checked = amoledMode,
                        onCheckedChange = haptics.persistToggle(scope, applyAmoledMode),
                        enabled = resolvedDarkTheme,
                        leadingIcon = Icons.Rounded.Contrast,
                        contentPadding = nokoListItemPadding
                    )
                }
                // Reduce motion, like AMOLED, has no platform check and is present everywhere.
                add {
                    SettingToggleRow(
                        title = stringResource(Res.string.settings_reduce_motion),
                        description = stringResource(Res.string.settings_reduce_motion_desc),
                        checked = reduceMotion,
                        onCheckedChange = haptics.persistToggle(scope, applyReduceMotion),
                        leadingIcon = Icons.Rounded.Animation,
                        contentPadding = nokoListItemPadding
                    )
                }
                // Unlike the other toggles, this handler does not use persistToggle; it launches
                // applyHapticsEnabled directly and passes the haptics object along with the new
                // value.
                if (PlatformInfo.supportsHaptics) {
                    add {
                        SettingToggleRow(
                            title = stringResource(Res.string.settings_vibration),
                            description = stringResource(Res.string.settings_vibration_desc),
                            checked = vibrationEnabled,
                            onCheckedChange = { enabled ->
                                scope.launch { applyHapticsEnabled(enabled, haptics) }
                            },
                            leadingIcon = Icons.Rounded.Vibration,
                            contentPadding = nokoListItemPadding
                        )
                    }
                }
                // Desktop and iOS get an in-app dropdown; every other platform gets a row that
                // opens the opener's language settings, or no language row when the opener is
                // null.
                if (PlatformInfo.isDesktop || PlatformInfo.isIos) {
                    add {
                        Column(
                            modifier = Modifier.padding(nokoListItemPadding),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text(
                                stringResource(Res.string.settings_language),
                                style = MaterialTheme.typography.bodyLarge
                            )
                            // Options are tag and label pairs, and the dropdown marks as selected
                            // the option whose tag equals appLanguage.
                            val languageOptions = buildList {
                                // "system" is always the first option, ahead of the supported
                                // languages.
                                add("system" to stringResource(Res.string.settings_language_system))
                                // Each supported language is shown by its endonym and keyed by its
                                // tag, in the order SUPPORTED_LANGUAGES lists them.
                                addAll(SUPPORTED_LANGUAGES.map { it.tag to it.endonym })
                            }
                            // Selecting a tag launches applyAppLanguage; the shown selection
                            // updates only when the appLanguage flow emits.
                            NokoDropdownField(
                                options = languageOptions,
                                selected = appLanguage,
                                onSelected = { tag ->
                                    scope.launch { applyAppLanguage(tag) }
                                }
                            )
                        }
                    }
                } else {
                    // The opener itself is the click handler, so the row does nothing beyond
                    // opening it.
                    languageSettingsOpener?.let { openLanguageSettings ->
                        add {
                            SettingMenuItemRow(
                                title = stringResource(Res.string.settings_language),
                                description = stringResource(Res.string.settings_language_desc),
                                leadingIcon = Icons.Rounded.Language,
                                onClick = openLanguageSettings,
                                contentPadding = nokoListItemPadding
                            )
                        }
                    }
                }
            }
            // Each row's position comes from its index and the list size; for example, with only
            // the AMOLED and reduce motion rows the size is 2, and indexes 0 and 1 are passed.
            NokoListGroup(title = stringResource(Res.string.settings_section_appearance)) {
                appearanceItems.forEachIndexed { index, item ->
                    NokoListGroupItem(position = nokoButtonPositionForIndex(index, appearanceItems.size)) {
                        // Invoking the lambda here composes the row inside its group item, so the
                        // row's stringResource calls run in this scope.
                        item()
                    }
                }
            }
        }
    }
}

/**
 * Shows one selectable tile per icon choice in a horizontal row. A tap marks that tile as
 * changing, disables every tile and launches selectAppIcon. selectAppIcon reports the outcome
 * through the shared failed and changingTo states, which also drive the spinner overlay and the
 * error text.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun AppIconPickerCard(controller: AppIconController) {
    // The selected icon is read from the controller's state, so the highlight moves only when the
    // controller updates it.
    val currentIcon by controller.current
    // The MutableState object is kept alongside the delegated var so the same state can be handed
    // to selectAppIcon and written from its coroutine.
    val changingToState = remember { mutableStateOf<AppIconChoice?>(null) }
    var changingTo by changingToState
    // Set by selectAppIcon on a failed change; while true, the error text is shown and the current
    // icon can be tapped again.
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the semantics block.
    val changingDescription = stringResource(Res.string.settings_app_icon_changing)

    NokoListGroupItem(position = NokoButtonPosition.Single) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = stringResource(Res.string.settings_app_icon),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 20.dp)
            )
            // The row scrolls sideways when the tiles overflow, and selectableGroup lets
            // accessibility services treat the tiles as one radio group.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .selectableGroup()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Tiles follow the enum's declaration order, and the when below must cover every
                // entry, so a new choice will not compile until it has a label.
                AppIconChoice.entries.forEach { choice ->
                    val selected = choice == currentIcon
                    val label = stringResource(
                        when (choice) {
                            AppIconChoice.ORIGINAL -> Res.string.settings_app_icon_original
                            AppIconChoice.MANGA -> Res.string.settings_app_icon_manga
                            AppIconChoice.STICKERS -> Res.string.settings_app_icon_stickers
                            AppIconChoice.WAVES -> Res.string.settings_app_icon_waves
                            AppIconChoice.ACTION -> Res.string.settings_app_icon_action
                            AppIconChoice.POP -> Res.string.settings_app_icon_pop
                        }
                    )
                    // The whole tile, meaning the preview and its label, is the click target; the
                    // selected tile gets the secondary container background, and the rest stay
                    // transparent.
                    Column(
                        modifier = Modifier
                            .widthIn(min = 88.dp)
                            .clip(nokoCardShape)
                            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                            .selectable(
                                selected = selected,
                                enabled = changingTo == null,
                                role = Role.RadioButton,
                                onClick = {
                                    // Ignore taps while a change is running; the current icon can be retried after a failure.
                                    if (changingTo == null && (choice != currentIcon || failed)) {
                                        haptics.tap()
                                        // Set before launching, so the spinner appears and every
                                        // tile is disabled in the same recomposition as the tap.
                                        changingTo = choice
                                        // Clears an earlier error so its text disappears while the
                                        // new attempt runs.
                                        failed = false
                                        scope.launch {
                                            // State goes back through the remembered states.
                                            // selectAppIcon resets changingTo to null when it
                                            // ends, whatever the outcome; enabled is
                                            // changingTo == null.
                                            selectAppIcon(controller, choice, failedState, changingToState)
                                        }
                                    }
                                }
                            )
                            .semantics {
                                // Only the tile being changed gets a state description, announcing
                                // the changing text alongside its radio state.
                                if (changingTo == choice) {
                                    stateDescription = changingDescription
                                }
                            }
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The 80 dp box with 6 dp padding leaves a 68 dp area for the preview and
                        // overlay.
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .padding(6.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The controller draws the preview for each choice, clipped to the
                            // card shape used for the tile.
                            controller.Preview(
                                choice,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(nokoCardShape)
                            )
                            // While this choice is being applied, its preview is covered by the
                            // surface color at 80 percent opacity with a 24 dp loading indicator.
                            if (changingTo == choice) {
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .clip(nokoCardShape)
                                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    LoadingIndicator(modifier = Modifier.size(24.dp))
                                }
                            }
                        }
                        // The selected tile's label uses bold weight and the color drawn on the
                        // secondary container; the others use medium weight on the surface color.
                        Text(
                            text = label,
                            color = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
            // The error stays below the row until the next accepted tap sets failed back to false.
            if (failed) {
                NokoErrorText(
                    text = stringResource(Res.string.settings_app_icon_change_error),
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
            }
        }
    }
}
