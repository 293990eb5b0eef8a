package chat.noko.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import chat.noko.core.SendLongPressAction
import chat.noko.core.SettingsManager
import chat.noko.model.MODIFIER_ID_AUTO_FORMAT
import chat.noko.model.MODIFIER_ID_REASONING
import chat.noko.model.MODIFIER_ID_REPLY_LENGTH
import chat.noko.model.REPLY_LENGTH_AUTO
import chat.noko.model.clampChoiceModifier
import chat.noko.model.clampToggleModifier
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_modifier_auto_format
import chat.noko.shared.resources.ai_settings_modifier_auto_format_desc
import chat.noko.shared.resources.ai_settings_modifier_reasoning
import chat.noko.shared.resources.ai_settings_modifier_reasoning_desc
import chat.noko.shared.resources.chat_pref_long_press
import chat.noko.shared.resources.chat_pref_long_press_new_chat
import chat.noko.shared.resources.chat_pref_long_press_new_secret_chat
import chat.noko.shared.resources.chat_pref_long_press_nothing
import chat.noko.shared.resources.chat_pref_long_press_zen
import chat.noko.shared.resources.chat_pref_remember_persona
import chat.noko.shared.resources.chat_pref_show_avatars
import chat.noko.shared.resources.chat_pref_show_format_chips
import chat.noko.shared.resources.chat_pref_show_names
import chat.noko.shared.resources.chat_pref_show_wallpapers
import chat.noko.shared.resources.chat_pref_stream_notifications
import chat.noko.shared.resources.chat_pref_warn_short_first
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.components.ReplyLengthRow
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.platform.rememberNotificationPermission

import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** A switch row with a title and an optional description. */
@Composable
private fun PreferenceSwitch(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    description: String? = null,
    enabled: Boolean = true,
) {
    // The whole row toggles, so a tap on the title works like a tap on the switch.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = description?.let { { Text(it) } },
        trailingContent = { Switch(checked = checked, onCheckedChange = null, enabled = enabled) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
    )
}

/**
 * Reply length, reasoning and auto-format. In a chat that already has its own settings (an
 * opened chat), they are shown as that chat uses them and can't be changed here; otherwise the
 * edits go to the defaults the chat picks up. A modifier the character [rules] require or block
 * shows its bound value and can't be changed.
 */
@Composable
internal fun ChatReplyPreferencesSection(scope: ChatPreferenceScope, rules: ModifierRules = ModifierRules()) {
    val coroutineScope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val liveLength by SettingsManager.replyLength.collectAsState(initial = REPLY_LENGTH_AUTO)
    val liveReasoning by SettingsManager.reasoningEnabled.collectAsState(initial = false)
    val trimEmojis by SettingsManager.nokoPolkitTrimEmojis.collectAsState(initial = false)
    val structureActions by SettingsManager.nokoPolkitStructureActions.collectAsState(initial = false)
    val midChat by SettingsManager.midChatActive.collectAsState()
    val snapshot by SettingsManager.activeChatSnapshot.collectAsState()
    val locked = scope == ChatPreferenceScope.CURRENT_CHAT && midChat &&
        (snapshot.replyLength != null || snapshot.reasoning != null)
    val presentation = if (locked) {
        ChatReplyPreferencePresentation(snapshot.replyLength ?: liveLength, snapshot.reasoning ?: liveReasoning, editable = false)
    } else {
        ChatReplyPreferencePresentation(liveLength, liveReasoning, editable = true)
    }

    fun bound(id: String) = rules.required.any { it.id == id } || id in rules.blocked

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ReplyLengthRow(
            selected = clampChoiceModifier(
                MODIFIER_ID_REPLY_LENGTH, presentation.replyLength, REPLY_LENGTH_AUTO, rules.required, rules.blocked,
            ),
            enabled = presentation.editable && !bound(MODIFIER_ID_REPLY_LENGTH),
            onSelect = { haptics.tap(); coroutineScope.launch { saveReplyLength(it) } },
        )
        PreferenceSwitch(
            title = stringResource(Res.string.ai_settings_modifier_reasoning),
            description = stringResource(Res.string.ai_settings_modifier_reasoning_desc),
            checked = clampToggleModifier(MODIFIER_ID_REASONING, presentation.reasoning, rules.required, rules.blocked),
            onCheckedChange = { haptics.tap(); coroutineScope.launch { saveReasoningEnabled(it) } },
            enabled = presentation.editable && !bound(MODIFIER_ID_REASONING),
        )
        PreferenceSwitch(
            title = stringResource(Res.string.ai_settings_modifier_auto_format),
            description = stringResource(Res.string.ai_settings_modifier_auto_format_desc),
            checked = clampToggleModifier(
                MODIFIER_ID_AUTO_FORMAT, trimEmojis && structureActions, rules.required, rules.blocked,
            ),
            onCheckedChange = { haptics.tap(); coroutineScope.launch { saveNokoPolkitOptions(it) } },
            enabled = !bound(MODIFIER_ID_AUTO_FORMAT),
        )
    }
}

/** Avatars, wallpapers, format chips and sender names in the conversation. */
@Composable
internal fun ChatConversationDisplaySection() {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val avatars by SettingsManager.showAvatars.collectAsState(initial = true)
    val wallpapers by SettingsManager.showChatWallpapers.collectAsState(initial = true)
    val chips by SettingsManager.showFormatChips.collectAsState(initial = true)
    val names by SettingsManager.showNames.collectAsState(initial = true)
    Column(Modifier.fillMaxWidth()) {
        PreferenceSwitch(stringResource(Res.string.chat_pref_show_avatars), avatars, { haptics.tap(); scope.launch { chatConversationShowAvatars(it) } })
        PreferenceSwitch(stringResource(Res.string.chat_pref_show_wallpapers), wallpapers, { haptics.tap(); scope.launch { chatConversationShowChatWallpapers(it) } })
        PreferenceSwitch(stringResource(Res.string.chat_pref_show_format_chips), chips, { haptics.tap(); scope.launch { chatConversationShowFormatChips(it) } })
        PreferenceSwitch(stringResource(Res.string.chat_pref_show_names), names, { haptics.tap(); scope.launch { chatConversationShowNames(it) } })
    }
}

/** Reply notifications (asking the system first), the chat persona memory and the short-opener warning. */
@Composable
internal fun ChatNotificationsGuidanceSection() {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val permission = rememberNotificationPermission()
    val notifications by SettingsManager.nokoPolkitStreamNotifications.collectAsState(initial = false)
    val rememberPersona by SettingsManager.rememberChatPersona.collectAsState(initial = false)
    val warnShort by SettingsManager.warnShortFirstMessage.collectAsState(initial = true)
    Column(Modifier.fillMaxWidth()) {
        PreferenceSwitch(
            stringResource(Res.string.chat_pref_stream_notifications), notifications,
            { scope.launch { chatNotificationsGuidance(it, permission, haptics) } },
        )
        PreferenceSwitch(
            stringResource(Res.string.chat_pref_remember_persona), rememberPersona,
            { haptics.tap(); scope.launch { chatNotificationsRememberPersona(it) } },
        )
        PreferenceSwitch(
            stringResource(Res.string.chat_pref_warn_short_first), warnShort,
            { haptics.tap(); scope.launch { chatNotificationsWarnShortFirstMessage(it) } },
        )
    }
}

/** What a long press on the send button does. */
@Composable
internal fun ChatGesturesSection() {
    val scope = rememberCoroutineScope()
    val haptics = rememberNokoHaptics()
    val action by SettingsManager.sendLongPressAction.collectAsState(initial = SendLongPressAction.NOTHING)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(Res.string.chat_pref_long_press), style = MaterialTheme.typography.titleSmall)
        listOf(
            SendLongPressAction.NOTHING to stringResource(Res.string.chat_pref_long_press_nothing),
            SendLongPressAction.ZEN to stringResource(Res.string.chat_pref_long_press_zen),
            SendLongPressAction.NEW_CHAT to stringResource(Res.string.chat_pref_long_press_new_chat),
            SendLongPressAction.NEW_SECRET_CHAT to stringResource(Res.string.chat_pref_long_press_new_secret_chat),
        ).forEach { (value, label) ->
            FilterChip(
                selected = action == value,
                onClick = { haptics.tap(); scope.launch { chatGesturesLongPressAction(value) } },
                label = { Text(label) },
            )
        }
    }
}
