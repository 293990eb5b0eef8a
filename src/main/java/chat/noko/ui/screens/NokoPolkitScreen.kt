/*
 * Shows the privacy settings screen and runs a two-step PIN setup inside it. Most switches take
 * their checked value from SettingsManager flows, and their taps launch suspend helpers on this
 * composition's scope, so those switches move only when the flow emits a new value. While pinSetup
 * holds a mode, the function draws PinLockScreen instead of the list and returns early. The
 * remembered state declared before that return keeps its values while the view moves between the
 * list and the PIN screen. The rows are collected as composable lambdas, filtered by platform
 * support, and then laid out in one group by their index.
 */
package chat.noko.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.DisabledVisible
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material.icons.rounded.Pin
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import chat.noko.core.PIN_LENGTH_DEFAULT
import chat.noko.core.SettingsManager
import chat.noko.core.platform.PinLockStore
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_cancel
import chat.noko.shared.resources.polkit_biometric_auth
import chat.noko.shared.resources.polkit_biometric_auth_desc
import chat.noko.shared.resources.polkit_biometric_auth_desc_unavailable
import chat.noko.shared.resources.polkit_biometric_prompt_subtitle
import chat.noko.shared.resources.polkit_biometric_prompt_title_disable
import chat.noko.shared.resources.polkit_biometric_prompt_title_enable
import chat.noko.shared.resources.polkit_card_app
import chat.noko.shared.resources.polkit_clear_clipboard
import chat.noko.shared.resources.polkit_clear_clipboard_desc
import chat.noko.shared.resources.polkit_faceid_auth
import chat.noko.shared.resources.polkit_faceid_auth_desc
import chat.noko.shared.resources.polkit_faceid_auth_desc_unavailable
import chat.noko.shared.resources.polkit_faceid_prompt_title_disable
import chat.noko.shared.resources.polkit_faceid_prompt_title_enable
import chat.noko.shared.resources.polkit_hide_from_recents
import chat.noko.shared.resources.polkit_hide_from_recents_desc
import chat.noko.shared.resources.polkit_incognito_keyboard
import chat.noko.shared.resources.polkit_incognito_keyboard_desc
import chat.noko.shared.resources.polkit_pin
import chat.noko.shared.resources.polkit_pin_desc
import chat.noko.shared.resources.polkit_screen_security
import chat.noko.shared.resources.polkit_screen_security_desc
import chat.noko.shared.resources.polkit_title
import chat.noko.shared.resources.pin_error_mismatch
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.components.SettingsScrollColumn
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.platform.rememberBiometricAuthenticator
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.util.persistToggle

/**
 * Privacy settings screen: biometric and PIN lock plus the platform's privacy toggles.
 */
@Composable
fun NokoPolkitScreen(onBack: () -> Unit) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so an
    // unfinished toggle or PIN confirmation ends with it.
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val biometric = rememberBiometricAuthenticator()

    // Each switch shows off until its flow first emits, because every collectAsState here starts
    // from false.
    val biometricAuth by SettingsManager.biometricAuth.collectAsState(initial = false)
    val screenSecurity by SettingsManager.screenSecurity.collectAsState(initial = false)
    val incognitoKeyboard by SettingsManager.incognitoKeyboard.collectAsState(initial = false)
    val clearClipboard by SettingsManager.clearClipboard.collectAsState(initial = false)
    val hideFromRecents by SettingsManager.hideFromRecents.collectAsState(initial = false)
    // Availability is checked once and kept across recompositions, so a change in availability
    // while the screen is open does not update the row.
    val biometricAvailable = remember { biometric.isAvailable() }
    // This reads the store only once, on first composition. After that it changes only through
    // confirmPinSetup and pinDisable, which receive this state.
    val pinConfigured = remember { mutableStateOf(PinLockStore.isConfigured()) }
    // A null value shows the settings list. Create or Confirm shows the PIN entry screen in place
    // of the list.
    val pinSetup = remember { mutableStateOf<PinScreenMode?>(null) }

    // This holds the first entry between the Create step and the Confirm step, and it is emptied
    // again when the two entries differ.
    val pinFirst = remember { mutableStateOf("") }
    // The error is cleared at the start of every entry, so a mismatch message stays visible only
    // until the next PIN is submitted.
    val pinError = remember { mutableStateOf<String?>(null) }
    // Six is the starting length. The PIN screen may change it through onLengthChange.
    val pinLength = remember { mutableIntStateOf(PIN_LENGTH_DEFAULT) }
    // Bumping this on each mismatch passes PinLockScreen a new value even when the error text is
    // the same as last time.
    val pinErrorNonce = remember { mutableIntStateOf(0) }
    // This is resolved during composition because onPin runs outside composition, where
    // stringResource cannot be called.
    val pinMismatch = stringResource(Res.string.pin_error_mismatch)
    // PIN setup takes two entries: Create, then Confirm; a mismatch starts over.
    pinSetup.value?.let { mode ->
        PinLockScreen(
            mode = mode,
            length = pinLength.intValue,
            onLengthChange = { pinLength.intValue = it },
            error = pinError.value,
            errorNonce = pinErrorNonce.intValue,
            lockedRemainingMs = 0L,
            onPin = { pin ->
                pinError.value = null
                val current = pinSetup.value
                if (current == PinScreenMode.Create) {
                    // In the Create step the entry is only stored. For example, typing 1234 saves
                    // "1234" and moves to Confirm without touching the store.
                    pinFirst.value = pin
                    // Changing the mode recomposes this same branch, and PinLockScreen now
                    // receives Confirm.
                    pinSetup.value = PinScreenMode.Confirm
                } else if (pin == pinFirst.value) {
                    // The first entry stays in pinFirst and is handed to confirmPinSetup together
                    // with pinSetup and pinConfigured, so that call decides when setup ends and
                    // what the toggle shows.
                    scope.launch { confirmPinSetup(pin, haptics, pinConfigured, pinFirst, pinSetup) }
                } else {
                    // On a mismatch the stored first entry is discarded. For example, 1234
                    // followed by 1235 returns to Create with the error set, and the next two
                    // entries are compared afresh.
                    pinFirst.value = ""
                    pinError.value = pinMismatch
                    pinErrorNonce.intValue += 1
                    // Going back to Create means the next submitted PIN is taken as a new first
                    // entry, not compared with the old one.
                    pinSetup.value = PinScreenMode.Create
                    haptics.reject()
                }
            },
        )
        // Returning here skips the whole settings list, including its stringResource calls, for as
        // long as a setup mode is set.
        return
    }

    // This flag picks the Face ID wording on iOS and the generic biometric wording everywhere
    // else, both for the row texts and for the prompt strings.
    val isIos = PlatformInfo.isIos
    // The prompt strings are resolved here for the same reason: biometricToggle runs in a
    // coroutine and gets plain strings.
    val polkitTitleEnable = stringResource(
        if (isIos) Res.string.polkit_faceid_prompt_title_enable
        else Res.string.polkit_biometric_prompt_title_enable,
    )
    val polkitTitleDisable = stringResource(
        if (isIos) Res.string.polkit_faceid_prompt_title_disable
        else Res.string.polkit_biometric_prompt_title_disable,
    )
    val polkitSubtitle = stringResource(Res.string.polkit_biometric_prompt_subtitle)
    // All four strings are passed to biometricToggle on every tap. Only one of the two titles is
    // needed, depending on the direction of the switch.
    val commonCancel = stringResource(Res.string.common_cancel)

    NokoScreenScaffold(title = stringResource(Res.string.polkit_title), onBack = onBack) { padding ->
        SettingsScrollColumn(padding = padding) {
            // The rows are built first, so the total count is known before any row is drawn. Each
            // row's position then depends only on the rows this platform actually includes.
            val actionRows = buildList<@Composable () -> Unit> {
                // When the platform supports biometrics but no authenticator is available, the row
                // still appears. It is disabled and shows the unavailable description.
                if (PlatformInfo.supportsBiometric) {
                    add {
                        SettingToggleRow(
                            title = stringResource(
                                if (isIos) Res.string.polkit_faceid_auth
                                else Res.string.polkit_biometric_auth,
                            ),
                            description = if (biometricAvailable) {
                                stringResource(
                                    if (isIos) Res.string.polkit_faceid_auth_desc
                                    else Res.string.polkit_biometric_auth_desc,
                                )
                            } else {
                                stringResource(
                                    if (isIos) Res.string.polkit_faceid_auth_desc_unavailable
                                    else Res.string.polkit_biometric_auth_desc_unavailable,
                                )
                            },
                            checked = biometricAuth,
                            onCheckedChange = { enabled ->
                                scope.launch {
                                    // The checked value comes from the biometricAuth flow and not
                                    // from this tap, so the switch flips only if biometricToggle
                                    // leads to a new value on that flow.
                                    biometricToggle(
                                        enabled, polkitTitleEnable, polkitTitleDisable,
                                        biometric, polkitSubtitle, commonCancel, haptics,
                                    )
                                }
                            },
                            enabled = biometricAvailable,
                            leadingIcon = Icons.Rounded.Fingerprint,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
                // Unlike the other rows, this switch is driven by pinConfigured rather than by a
                // SettingsManager flow.
                if (PinLockStore.supported) {
                    add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_pin),
                            description = stringResource(Res.string.polkit_pin_desc),
                            checked = pinConfigured.value,
                            onCheckedChange = { enabled ->
                                if (enabled) {
                                    // The length is reset each time setup starts, so a length
                                    // picked during an earlier setup does not carry over.
                                    pinLength.intValue = PIN_LENGTH_DEFAULT
                                    // Setting a mode recomposes the screen into the PIN entry
                                    // branch above, replacing this list until the mode is cleared
                                    // again.
                                    pinSetup.value = PinScreenMode.Create
                                } else {
                                    // Turning the PIN off does not clear the toggle here.
                                    // pinDisable decides whether pinConfigured becomes
                                    // false.
                                    scope.launch { pinDisable(pinConfigured, haptics) }
                                }
                            },
                            leadingIcon = Icons.Rounded.Pin,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
                // This row and the three after it share one pattern. persistToggle builds the
                // change callback from the haptics, the scope and a suspend function reference,
                // and the checked value comes from the matching flow.
                if (PlatformInfo.supportsScreenSecurity) {
                    add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_screen_security),
                            description = stringResource(Res.string.polkit_screen_security_desc),
                            checked = screenSecurity,
                            onCheckedChange = haptics.persistToggle(scope, ::screenSecurityToggle),
                            leadingIcon = Icons.Rounded.DisabledVisible,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
                // The row is added only where the platform reports support for the incognito
                // keyboard.
                if (PlatformInfo.supportsIncognitoKeyboard) {
                    add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_incognito_keyboard),
                            description = stringResource(Res.string.polkit_incognito_keyboard_desc),
                            checked = incognitoKeyboard,
                            onCheckedChange = haptics.persistToggle(scope, ::incognitoKeyboardToggle),
                            leadingIcon = Icons.Rounded.Keyboard,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
                // Like the other optional rows, this one is left out entirely on platforms that do
                // not support clearing the clipboard, rather than shown as disabled.
                if (PlatformInfo.supportsClipboardClear) {
                    add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_clear_clipboard),
                            description = stringResource(Res.string.polkit_clear_clipboard_desc),
                            checked = clearClipboard,
                            onCheckedChange = haptics.persistToggle(scope, ::clearClipboardToggle),
                            leadingIcon = Icons.Rounded.ContentPaste,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
                // This is the last candidate row, so when the platform supports it, it takes the
                // final index in the group.
                if (PlatformInfo.supportsHideFromRecents) {
                    add {
                        SettingToggleRow(
                            title = stringResource(Res.string.polkit_hide_from_recents),
                            description = stringResource(Res.string.polkit_hide_from_recents_desc),
                            checked = hideFromRecents,
                            onCheckedChange = haptics.persistToggle(scope, ::hideFromRecentsToggle),
                            leadingIcon = Icons.Rounded.VisibilityOff,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
            }
            // All the included rows share this single group. If the platform supports none of
            // them, the group is composed with no items.
            NokoListGroup(title = stringResource(Res.string.polkit_card_app)) {
                // nokoButtonPositionForIndex receives each index together with the total. For
                // example, three included rows are placed with the indices 0, 1 and 2 and a size
                // of 3.
                actionRows.forEachIndexed { index, row ->
                    NokoListGroupItem(position = nokoButtonPositionForIndex(index, actionRows.size)) {
                        // The stored lambda is invoked here, so each row's stringResource calls
                        // and state reads happen inside its group item.
                        row()
                    }
                }
            }
        }
    }
}
