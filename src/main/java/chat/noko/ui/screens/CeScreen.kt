/*
 * Builds the CE settings screen from the auth state and the settings flows. The signed-in user's
 * entitlements decide the status text and which purchase buttons appear, and the stored API key
 * seeds an editable draft. The CE mode toggle depends on both. Button clicks launch suspend
 * helpers in the composition's scope and pass them the raw MutableState holders, so the helpers
 * can drive the busy flag, error message, key draft and polling while they run. Setting the
 * polling state starts a LaunchedEffect that waits for the checkout to finish and then clears it;
 * the reasoning and model rows appear only while CE mode is on.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import chat.noko.core.SettingsManager
import chat.noko.core.auth.AuthManager
import chat.noko.core.auth.AuthState
import chat.noko.core.auth.byokActive
import chat.noko.core.billing.isStoreDistribution
import chat.noko.shared.resources.*
import chat.noko.ui.components.NokoButtonPosition
import chat.noko.ui.components.NokoErrorText
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoListGroupItem
import chat.noko.ui.components.nokoListItemPadding
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.nokoButtonPositionForIndex
import chat.noko.ui.components.nokoConnectedButtonShapes
import chat.noko.ui.components.SectionHeaderRow
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.SettingToggleRow
import chat.noko.ui.components.SettingsScrollColumn
import chat.noko.ui.components.WebCheckoutWaitingRow
import chat.noko.ui.components.pollWebCheckout
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberUrlOpener
import chat.noko.ui.platform.toggle
import kotlin.time.Clock
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// CE settings: entitlement status with purchase / restore actions, the API key editor,
// and the CE mode group.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun CeScreen(
    onBack: () -> Unit,
    onOpenModels: () -> Unit,
) {
    // This scope belongs to the composition, so any helper launched from a click is cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val urlOpener = rememberUrlOpener()
    val haptics = rememberNokoHaptics()

    // When the state is not SignedIn, user is null and entitlements falls back to an empty list.
    // In that case ownedForever is false and trial is null.
    val signedIn by AuthManager.state.collectAsState()
    val user = (signedIn as? AuthState.SignedIn)?.user
    val entitlements = user?.entitlements ?: emptyList()
    // The clock is read only when this composable recomposes. An expiry that passes while nothing
    // recomposes is not reflected in hasByok until the next recomposition.
    val now = Clock.System.now()
    val hasByok = byokActive(entitlements, now)
    // A "byok" entitlement with no expiry counts as a permanent purchase. It overrides every other
    // case in the status text and hides all purchase and restore buttons.
    val ownedForever = entitlements.any { it.name == "byok" && it.expires_at == null }
    val trial = entitlements.find { it.name == "byok" && it.kind == "trial" }
    // take(10) keeps the first ten characters of expires_at. For an ISO-8601 timestamp that is the
    // date part without the time.
    val trialUntil = trial?.expires_at?.take(10)

    // The empty-string initial value is what the key field and the mode gate see until the
    // settings flow emits.
    val savedApiKey by SettingsManager.apiKey.collectAsState("")
    val ceModeEnabled by SettingsManager.ceModeEnabled.collectAsState(false)
    val ceReasoning by SettingsManager.ceReasoningEnabled.collectAsState(false)

    // Because the draft is keyed on savedApiKey, it resets to the stored value whenever the stored
    // key changes, for example after a save. Any unsaved edits are dropped at that point.
    val apiKeyDraftState = remember(savedApiKey) { mutableStateOf(savedApiKey) }
    var apiKeyDraft by apiKeyDraftState
    // The states themselves are handed to the CE helpers, which set them while a request runs.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val pollingState = remember { mutableStateOf(false) }
    var polling by pollingState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // stringResource is composable and cannot run inside the coroutines launched from click
    // handlers, so these texts are resolved here and passed in as plain strings.
    val trialUsedText = stringResource(Res.string.ce_trial_used)
    val errorText = stringResource(Res.string.ce_checkout_error)
    val unavailableText = stringResource(Res.string.billing_purchase_unavailable)

    // While a web checkout is pending, poll until it finishes, then stop polling.
    LaunchedEffect(polling) {
        // The effect restarts on every change of polling, and changing the key cancels the
        // previous run. Writing false from the cancel row therefore stops an in-flight poll, and
        // this guard keeps the restarted effect idle.
        if (!polling) return@LaunchedEffect
        // The lambda is the check handed to pollWebCheckout; the effect waits here until that call
        // returns.
        pollWebCheckout { hasByokAfterRefresh() }
        // Clearing polling hides the waiting row and re-enables the buttons. It also restarts the
        // effect, which then exits at the guard above.
        polling = false
    }

    NokoScreenScaffold(title = stringResource(Res.string.ce_title), onBack = onBack) { padding ->
        SettingsScrollColumn(padding) {
            // Explainer.
            Text(
                text = stringResource(Res.string.ce_intro),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Status + buy / restore actions.
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.WorkspacePremium, stringResource(Res.string.ce_section_status))
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Cases are checked in order. The trial text needs both an active byok and a
                    // trial expiry. An active byok entitlement that is neither permanent nor a
                    // trial with an expiry falls through to the last branch.
                    val status = when {
                        ownedForever -> stringResource(Res.string.ce_status_owned)
                        hasByok && trialUntil != null -> stringResource(Res.string.ce_status_trial_until, trialUntil)
                        else -> stringResource(Res.string.ce_status_none)
                    }
                    Text(status, style = MaterialTheme.typography.bodyMedium)
                    NokoErrorText(message)

                    // The cancel action only clears polling, which cancels the running poll
                    // through the effect's key.
                    if (polling) WebCheckoutWaitingRow({ polling = false })
                    if (!ownedForever) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
                        ) {
                            // The trial button appears only without an active byok. Every purchase
                            // button is disabled while busy or polling, so only one request or
                            // checkout runs at a time.
                            if (!hasByok) {
                                OutlinedButton(
                                    onClick = { haptics.tap(); scope.launch { startCeByokTrial(busyState, messageState, trialUsedText) } },
                                    shapes = nokoConnectedButtonShapes(NokoButtonPosition.Leading),
                                    enabled = !busy && !polling,
                                ) { Text(stringResource(Res.string.ce_buy_trial)) }
                            }
                            // Chooses between the store purchase flow and web checkout; only the
                            // web path sets polling.
                            val storeRail = isStoreDistribution()
                            // When the trial button is absent the buy button stands alone and
                            // takes the Single shape. Otherwise it takes the Trailing shape to
                            // join the Leading trial button.
                            Button(
                                onClick = { haptics.tap(); scope.launch { startCeCheckout(storeRail, unavailableText, errorText, busyState, messageState, urlOpener, pollingState) } },
                                shapes = nokoConnectedButtonShapes(if (hasByok) NokoButtonPosition.Single else NokoButtonPosition.Trailing),
                                enabled = !busy && !polling,
                            ) { Text(stringResource(Res.string.ce_buy)) }
                        }
                        // Restore receives no state holders, so it sets neither busy nor the error
                        // message.
                        TextButton(
                            onClick = { haptics.tap(); scope.launch { refreshProfileQuietly() } },
                            enabled = !busy && !polling,
                        ) { Text(stringResource(Res.string.ce_restore)) }
                    }
                }
            }

            // OpenRouter API key: masked text field, a save button that is enabled only when
            // the trimmed draft differs from the stored key, and a link to get a key.
            NokoSectionCard {
                SectionHeaderRow(Icons.Rounded.Key, stringResource(Res.string.ce_section_key))
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Typing changes only the draft; nothing is persisted until Save is pressed.
                    OutlinedTextField(
                        value = apiKeyDraft,
                        onValueChange = { apiKeyDraft = it },
                        label = { Text(stringResource(Res.string.ce_api_key)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The button compares the trimmed draft with the stored key. With a stored
                        // "abc", a draft of "abc " trims to "abc" and leaves Save disabled. The
                        // helper receives the draft holder itself rather than its current text.
                        Button(
                            onClick = { haptics.confirm(); scope.launch { saveCeApiKey(apiKeyDraftState) } },
                            enabled = apiKeyDraft.trim() != savedApiKey,
                            shapes = ButtonDefaults.shapes(),
                        ) { Text(stringResource(Res.string.save)) }
                        // The key page opens through the platform URL opener, outside the app.
                        TextButton(onClick = {
                            haptics.tap()
                            urlOpener.open("https://openrouter.ai/keys")
                        }) { Text(stringResource(Res.string.ce_get_key)) }
                    }
                    Text(
                        text = stringResource(Res.string.ce_api_key_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // CE mode + reasoning + model. Composed as one connected group: the mode toggle is
            // the lead row; the reasoning toggle and the model picker only appear when the mode
            // is enabled.
            NokoListGroup(
                title = stringResource(Res.string.ce_section_mode),
            ) {
                // The row count tells nokoButtonPositionForIndex how many rows the group holds.
                // With the mode on there are 3 rows (toggle, reasoning, model), and with it off
                // the toggle is the only row.
                val modeRows = if (ceModeEnabled) 3 else 1
                NokoListGroupItem(nokoButtonPositionForIndex(0, modeRows)) {
                    // The toggle needs both an active byok and a non-blank stored key; the unsaved
                    // draft does not count. If the mode is already on when those conditions lapse,
                    // the toggle still shows checked but is disabled.
                    SettingToggleRow(
                        title = stringResource(Res.string.ce_mode_toggle),
                        description = stringResource(Res.string.ce_mode_toggle_desc),
                        checked = ceModeEnabled,
                        onCheckedChange = { enabled ->
                            haptics.toggle(enabled)
                            scope.launch { applyCeMode(enabled) }
                        },
                        enabled = hasByok && savedApiKey.isNotBlank(),
                        contentPadding = nokoListItemPadding,
                    )
                }
                if (ceModeEnabled) {
                    // The Middle and Trailing positions are fixed here and match the count of 3
                    // above, so adding or removing a row means updating both places.
                    NokoListGroupItem(NokoButtonPosition.Middle) {
                        SettingToggleRow(
                            title = stringResource(Res.string.ce_reasoning_toggle),
                            description = stringResource(Res.string.ce_reasoning_toggle_desc),
                            checked = ceReasoning,
                            onCheckedChange = { enabled ->
                                haptics.toggle(enabled)
                                scope.launch { applyCeReasoning(enabled) }
                            },
                            contentPadding = nokoListItemPadding,
                        )
                    }
                    NokoListGroupItem(NokoButtonPosition.Trailing) {
                        // The model picker is not part of this screen; tapping the row hands
                        // navigation to the caller through onOpenModels.
                        SettingMenuItemRow(
                            leadingIcon = Icons.Rounded.Pets,
                            title = stringResource(Res.string.ce_model_row),
                            description = stringResource(Res.string.ce_model_row_desc),
                            onClick = onOpenModels,
                            contentPadding = nokoListItemPadding,
                        )
                    }
                }
            }
        }
    }
}
