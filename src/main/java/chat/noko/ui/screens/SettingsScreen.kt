/*
 * Builds the root settings list: a collapsing top app bar over one scrolling column of grouped
 * rows, where each row reports a SettingsRootDestination through onNavigate and is drawn as
 * selected when it equals activeDestination. Groups appear in a fixed order: a developer group
 * shown only in debug builds, the account card, customization, an advanced group whose privacy row
 * depends on platform capabilities, then an about card and credits. The screen never navigates by
 * itself; the caller acts on onNavigate and passes the current destination back in. The only local
 * state is the version tap counter and the easter egg flag in the about card.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.platform.NokoConfig
import chat.noko.core.platform.PinLockStore
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.app_name
import chat.noko.shared.resources.settings_account_nickname_unset
import chat.noko.shared.resources.settings_account_plan
import chat.noko.shared.resources.settings_account_signed_out
import chat.noko.shared.resources.settings_appearance_desc
import chat.noko.shared.resources.settings_build_debug
import chat.noko.shared.resources.settings_build_release
import chat.noko.shared.resources.settings_characters
import chat.noko.shared.resources.settings_characters_desc
import chat.noko.shared.resources.settings_chat_preferences
import chat.noko.shared.resources.settings_chat_preferences_desc
import chat.noko.shared.resources.settings_credits
import chat.noko.shared.resources.settings_easter_egg
import chat.noko.shared.resources.settings_noko_labs
import chat.noko.shared.resources.settings_noko_labs_desc
import chat.noko.shared.resources.settings_noko_polkit
import chat.noko.shared.resources.settings_noko_polkit_desc
import chat.noko.shared.resources.settings_personas
import chat.noko.shared.resources.settings_personas_desc
import chat.noko.shared.resources.settings_section_advanced
import chat.noko.shared.resources.settings_section_appearance
import chat.noko.shared.resources.settings_section_customization
import chat.noko.shared.resources.settings_version
import chat.noko.ui.components.AccountAvatar
import chat.noko.ui.components.LocalNokoBottomBarInset
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingsFooterLinks
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoContentFrame
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoFieldShape
import chat.noko.ui.theme.nokoTopAppBarColors
import chat.noko.ui.util.accountPlanLabel
import org.jetbrains.compose.resources.stringResource

/**
 * Returns true when at least one of the six capability flags is true, and false only when all six
 * are false. For example, a platform with only pinSupported true still gets the privacy row.
 * SettingsScreen calls this to decide both whether that row is shown and how many rows the
 * advanced group has.
 */
internal fun hasLocalPrivacyDestination(
    supportsBiometric: Boolean,
    supportsScreenSecurity: Boolean,
    supportsIncognitoKeyboard: Boolean,
    supportsClipboardClear: Boolean,
    supportsHideFromRecents: Boolean,
    pinSupported: Boolean,
): Boolean =
    supportsBiometric ||
        supportsScreenSecurity ||
        supportsIncognitoKeyboard ||
        supportsClipboardClear ||
        supportsHideFromRecents ||
        pinSupported

/**
 * A null activeDestination highlights no row, because every selected check compares an enum
 * constant with it and so is false. Each row only calls onNavigate; what happens after that is up
 * to the caller.
 */
@Composable
fun SettingsScreen(
    onNavigate: (SettingsRootDestination) -> Unit,
    activeDestination: SettingsRootDestination? = null,
) {
    // Used only by the version tap handler below. AccountCard remembers its own haptics instance.
    val haptics = rememberNokoHaptics()
    // With exitUntilCollapsed, the large bar shrinks as content scrolls up and expands again only
    // once the content is back at the top. It reacts only because its nestedScrollConnection is
    // attached to the Scaffold below; without that modifier the bar would never collapse.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()

    // Inside the content, the Scaffold's top padding is applied before verticalScroll, so the bar
    // area stays outside the scrolling region. The bottom padding plus LocalNokoBottomBarInset is
    // applied inside the scroll, so the last item can scroll clear of a bottom bar instead of
    // being cut off.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { },
                colors = nokoTopAppBarColors(),
                scrollBehavior = scrollBehavior,
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(top = padding.calculateTopPadding())
                .nokoContentFrame()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .padding(bottom = padding.calculateBottomPadding() + LocalNokoBottomBarInset.current),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Developer
            if (NokoConfig.isDebug) {
                // The title and the Treatments texts are literal strings rather than resources.
                // The group is visible only when NokoConfig.isDebug is true.
                NokoListGroup(
                    title = "Developer"
                ) {
                    // This group always has exactly two rows, so its positions are hard-coded as
                    // Leading and Trailing. Adding a row means giving it Middle, or the group's
                    // shapes will no longer line up.
                    NokoListGroupItem(NokoButtonPosition.Leading) {
                        SettingMenuItemRow(
                            title = "Treatments",
                            description = "Trigger update dialog, sunset, and other test states",
                            onClick = { onNavigate(SettingsRootDestination.TREATMENTS) },
                            leadingIcon = Icons.Rounded.BugReport,
                            selected = activeDestination == SettingsRootDestination.TREATMENTS,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                    NokoListGroupItem(NokoButtonPosition.Trailing) {
                        // Opens NOKO_LABS. This row appears only in debug builds because it sits
                        // inside the isDebug branch.
                        SettingMenuItemRow(
                            title = stringResource(Res.string.settings_noko_labs),
                            description = stringResource(Res.string.settings_noko_labs_desc),
                            onClick = { onNavigate(SettingsRootDestination.NOKO_LABS) },
                            leadingIcon = Icons.Rounded.Science,
                            selected = activeDestination == SettingsRootDestination.NOKO_LABS,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
            }
            // Account
            AccountCard(
                onNavigate = onNavigate,
                selected = activeDestination == SettingsRootDestination.ACCOUNT,
            )

            // Customization Section
            NokoListGroup(
                title = stringResource(Res.string.settings_section_customization)
            ) {
                // The customization group always shows three rows, so its positions are fixed as
                // Leading, Middle and Trailing in that order.
                NokoListGroupItem(NokoButtonPosition.Leading) {
                    SettingMenuItemRow(
                        title = stringResource(Res.string.settings_chat_preferences),
                        description = stringResource(Res.string.settings_chat_preferences_desc),
                        onClick = { onNavigate(SettingsRootDestination.CHAT_PREFERENCES) },
                        leadingIcon = Icons.Rounded.Tune,
                        selected = activeDestination == SettingsRootDestination.CHAT_PREFERENCES,
                        contentPadding = nokoListItemPadding,
                    )
                }
                // Personas is the middle row. Its position must stay Middle as long as rows sit
                // both above and below it.
                NokoListGroupItem(NokoButtonPosition.Middle) {
                    SettingMenuItemRow(
                        title = stringResource(Res.string.settings_personas),
                        description = stringResource(Res.string.settings_personas_desc),
                        onClick = { onNavigate(SettingsRootDestination.PERSONAS) },
                        leadingIcon = Icons.Rounded.Person,
                        selected = activeDestination == SettingsRootDestination.PERSONAS,
                        contentPadding = nokoListItemPadding,
                    )
                }
                // Characters closes the group. If it were moved, Trailing would have to move with
                // it.
                NokoListGroupItem(NokoButtonPosition.Trailing) {
                    SettingMenuItemRow(
                        title = stringResource(Res.string.settings_characters),
                        description = stringResource(Res.string.settings_characters_desc),
                        onClick = { onNavigate(SettingsRootDestination.CHARACTERS) },
                        leadingIcon = Icons.Rounded.Face,
                        selected = activeDestination == SettingsRootDestination.CHARACTERS,
                        contentPadding = nokoListItemPadding,
                    )
                }
            }

            // App Section
            val hasPrivacyFeatures = hasLocalPrivacyDestination(
                supportsBiometric = PlatformInfo.supportsBiometric,
                supportsScreenSecurity = PlatformInfo.supportsScreenSecurity,
                supportsIncognitoKeyboard = PlatformInfo.supportsIncognitoKeyboard,
                supportsClipboardClear = PlatformInfo.supportsClipboardClear,
                supportsHideFromRecents = PlatformInfo.supportsHideFromRecents,
                pinSupported = PinLockStore.supported,
            )
            // The advanced group has 1 or 2 rows depending on platform support. That count is
            // passed to nokoButtonPositionForIndex, so the Appearance row's position is computed
            // differently for index 0 of 1 and index 0 of 2.
            val appRowCount = if (hasPrivacyFeatures) 2 else 1
            NokoListGroup(
                title = stringResource(Res.string.settings_section_advanced)
            ) {
                // Appearance is always present and is always index 0.
                NokoListGroupItem(nokoButtonPositionForIndex(0, appRowCount)) {
                    SettingMenuItemRow(
                        title = stringResource(Res.string.settings_section_appearance),
                        description = stringResource(Res.string.settings_appearance_desc),
                        onClick = { onNavigate(SettingsRootDestination.APPEARANCE) },
                        leadingIcon = Icons.Rounded.Palette,
                        selected = activeDestination == SettingsRootDestination.APPEARANCE,
                        contentPadding = nokoListItemPadding,
                    )
                }
                // This must test the same flag that set appRowCount. If the two disagree,
                // positions would be computed for a row count that does not match the rows
                // actually drawn.
                if (hasPrivacyFeatures) {
                    // Index 1 of 2 is reached only when privacy features exist. The row opens
                    // PRIVACY_APP_LOCK.
                    NokoListGroupItem(nokoButtonPositionForIndex(1, appRowCount)) {
                        SettingMenuItemRow(
                            title = stringResource(Res.string.settings_noko_polkit),
                            description = stringResource(Res.string.settings_noko_polkit_desc),
                            onClick = { onNavigate(SettingsRootDestination.PRIVACY_APP_LOCK) },
                            leadingIcon = Icons.Rounded.Lock,
                            selected = activeDestination == SettingsRootDestination.PRIVACY_APP_LOCK,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
            }

            // About Section
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Both values use remember, not rememberSaveable, so they reset whenever this part
                // leaves the composition. The count then starts again from 0 and the easter egg is
                // hidden again.
                var versionTaps by remember { mutableStateOf(0) }
                var eggShown by remember { mutableStateOf(false) }
                // The about card is the only item in its group, so it uses the Single position.
                NokoListGroupItem(NokoButtonPosition.Single) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The surface has empty content, so it draws a plain 64 dp block in
                        // primaryContainer with the field shape.
                        Surface(
                            modifier = Modifier.size(64.dp),
                            shape = nokoFieldShape,
                            color = MaterialTheme.colorScheme.primaryContainer
                        ) { }
                        Column(
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Shows the app name resource in bold and centered.
                            Text(
                                text = stringResource(Res.string.app_name),
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                            // The version name is formatted into the settings_version resource.
                            // The clickable modifier below also makes this text the tap target for
                            // the easter egg.
                            Text(
                                text = stringResource(Res.string.settings_version, NokoConfig.versionName),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                // Seven taps on the version reveal the easter egg once
                                modifier = Modifier.clickable {
                                    // Once eggShown is true, taps are ignored. The counter
                                    // therefore stops at 7 and the confirm haptic fires only once.
                                    // Trace: taps 1 to 6 only raise the count, tap 7 sets eggShown
                                    // and vibrates, and tap 8 returns at this guard.
                                    if (!eggShown) {
                                        versionTaps++
                                        if (versionTaps >= 7) {
                                            eggShown = true
                                            haptics.confirm()
                                        }
                                    }
                                },
                            )
                            // The debug and release resources both receive three arguments in this
                            // order: platform name, then "Play" or "OSS" from isPlayDistribution,
                            // then the git SHA. Both string resources must keep placeholders
                            // matching that order.
                            Text(
                                text = stringResource(
                                    if (NokoConfig.isDebug) Res.string.settings_build_debug
                                    else Res.string.settings_build_release,
                                    PlatformInfo.name,
                                    if (NokoConfig.isPlayDistribution) "Play" else "OSS",
                                    NokoConfig.gitSha,
                                ),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                            // Appears on the recomposition that follows the seventh tap, because
                            // eggShown is state read here.
                            if (eggShown) {
                                Text(
                                    text = stringResource(Res.string.settings_easter_egg),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                        // The footer links sit inside the about card, below the name and version
                        // block.
                        SettingsFooterLinks()
                    }
                }
                // The credits line is outside the card but inside the centered about column, so it
                // sits below the card.
                Text(
                    text = stringResource(Res.string.settings_credits),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Combines two sources: a stored username flow from SettingsManager and the auth state from
 * AuthManager. Only a signed-in state makes the card clickable and shows the avatar data, plan
 * tier and chevron. Every other auth state renders a static card with the fallback labels.
 */
@Composable
private fun AccountCard(
    onNavigate: (SettingsRootDestination) -> Unit,
    selected: Boolean = false,
) {
    val haptics = rememberNokoHaptics()
    // The flow is collected with "" as its initial value. Until the first emission, the display
    // name falls through to the nickname or the fallback labels.
    val username by SettingsManager.accountUsername.collectAsState("")

    // Calling collectAsState without an initial value means AuthManager.state is a StateFlow. Its
    // current value is read directly.
    val authState by AuthManager.state.collectAsState()
    // The safe cast yields null for every auth state other than SignedIn. All the signed-in checks
    // below use this value.
    val signedInState = authState as? AuthState.SignedIn
    // Both labels are resolved up front so the fallback below can pick one without calling a
    // composable inside a lambda.
    val unsetNickname = stringResource(Res.string.settings_account_nickname_unset)
    val signedOutLabel = stringResource(Res.string.settings_account_signed_out)

    // A blank nickname counts as absent, so whitespace never becomes the display name.
    val nickname = signedInState?.user?.nickname?.takeIf { it.isNotBlank() }
    // The display name is chosen in this order: a non-blank nickname, then a non-blank stored
    // username, then the "unset" label if signed in, else the signed-out label. Example: signed in
    // with nickname "  " and username "" gives the unset label. Signed out with username "user42"
    // gives "user42".
    val displayName = nickname ?: username.ifBlank {
        if (signedInState != null) unsetNickname else signedOutLabel
    }
    // The tier is null whenever the user is signed out. That null is passed straight to
    // accountPlanLabel.
    val planLabel = accountPlanLabel(signedInState?.user?.tier)

    // The account card is a group of its own, so it uses the Single position.
    NokoListGroupItem(NokoButtonPosition.Single) {
        Row(
            modifier = Modifier
                .then(if (signedInState != null) {
                    // Only a signed-in card is selectable. A tap plays the haptic first, then
                    // reports ACCOUNT. A signed-out card has no click handler, so tapping it does
                    // nothing.
                    Modifier.fillMaxWidth().selectable(
                        selected = selected,
                        onClick = { haptics.tap(); onNavigate(SettingsRootDestination.ACCOUNT) },
                    )
                } else {
                    // When signed out, the same width is kept so both cards have the same layout.
                    Modifier.fillMaxWidth()
                })
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar URL and key are null when signed out. The chosen display name is passed
            // too, so the avatar always receives some text.
            AccountAvatar(
                avatarUrl = signedInState?.user?.avatar_url,
                avatarKey = signedInState?.user?.avatar_key,
                displayName = displayName,
                sizeDp = 48,
                initialsInCircle = 20.dp,
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Only the first character is uppercased, for example "user42" becomes "User42".
                // Localized fallback labels pass through the same change.
                Text(
                    text = displayName.replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.titleSmall,
                    color = if (selected) MaterialTheme.colorScheme.primary else Color.Unspecified,
                )
                // The plan label is formatted into the settings_account_plan resource, whether or
                // not the user is signed in.
                Text(
                    text = stringResource(Res.string.settings_account_plan, planLabel),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chevron appears under the same condition as selectable, so it is shown only on a
            // card that can be tapped.
            if (signedInState != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = null,
                    tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
