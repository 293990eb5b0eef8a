/*
 * Shows a modal bottom sheet of per-chat settings, made of a main menu and three sub-pages
 * (modifiers, appearance, behavior) that swap in place. One remembered page value drives
 * everything: the menu rows set it to a sub-page, each sub-page header sets it back to MAIN, and
 * AnimatedContent animates every change. The optional character supplies the modifier rules shown
 * on the modifiers page. The private header helper plays a haptic tap before running its back
 * action and styles its back button per platform.
 */
package chat.noko.ui.screens.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import chat.noko.core.platform.PlatformInfo
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_section_modifiers
import chat.noko.shared.resources.chat_info_appearance_desc
import chat.noko.shared.resources.chat_info_behavior
import chat.noko.shared.resources.chat_info_behavior_desc
import chat.noko.shared.resources.chat_info_modifiers_desc
import chat.noko.shared.resources.chat_info_new_chat
import chat.noko.shared.resources.chat_settings_title
import chat.noko.shared.resources.settings_section_appearance
import chat.noko.model.PersonaEntry
import chat.noko.ui.components.ModifierRules
import chat.noko.ui.components.ModifierRulesSummary
import chat.noko.ui.components.NokoModalBottomSheet
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.SheetContentColumn
import chat.noko.ui.components.NokoTonalActionButton
import chat.noko.ui.components.SettingMenuItemRow
import chat.noko.ui.components.rememberNokoSheetState
import chat.noko.ui.motion.nokoFadeSizeTransition
import chat.noko.ui.platform.rememberNokoHaptics

/**
 * With no character, rules stays null, so the modifiers page falls back to an empty ModifierRules
 * and shows no rule summary.
 */
@Composable
fun ChatSettingsSheet(
    onDismissRequest: () -> Unit,
    onNewChat: () -> Unit,
    character: PersonaEntry? = null,
) {
    // The chat character's required and blocked modifiers.
    val rules = character?.let { ModifierRules(it.requiredModifiers, it.blockedModifiers) }
    val sheetState = rememberNokoSheetState()
    // Kept with remember rather than saved state, so this page lives only while the sheet stays in
    // composition, and a freshly composed sheet starts on MAIN.
    var page by remember { mutableStateOf(ChatSettingsPage.MAIN) }

    NokoModalBottomSheet(onDismissRequest = onDismissRequest, sheetState = sheetState) {
        // The content lambda branches on currentPage, not page, so while the animation runs, the
        // outgoing and incoming pages each render their own content.
        AnimatedContent(
            targetState = page,
            transitionSpec = nokoFadeSizeTransition(),
            label = "chat_settings_page",
        ) { currentPage ->
            SheetContentColumn {
                // Covers the four page values used here, and each sub-page begins with the same
                // header whose back action returns to MAIN.
                when (currentPage) {
                    ChatSettingsPage.MAIN -> {
                        Text(
                            text = stringResource(Res.string.chat_settings_title),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // The click lambda is remembered with both callbacks as keys, so it is
                        // rebuilt whenever either callback changes and never calls a stale one.
                        NokoTonalActionButton(
                            label = stringResource(Res.string.chat_info_new_chat),
                            onClick = remember(onDismissRequest, onNewChat) {
                                {
                                    // The sheet is dismissed before the new chat is started, so
                                    // the switch to the new chat does not happen under an open
                                    // sheet.
                                    onDismissRequest()
                                    onNewChat()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            icon = Icons.Rounded.Add,
                        )
                        // The three rows differ only in text, icon and the page they open, and the
                        // dividers sit between them but not after the last one.
                        NokoSectionCard {
                            SettingMenuItemRow(
                                title = stringResource(Res.string.ai_settings_section_modifiers),
                                description = stringResource(Res.string.chat_info_modifiers_desc),
                                onClick = remember { { page = ChatSettingsPage.MODIFIERS } },
                                leadingIcon = Icons.Rounded.Tune,
                            )
                            HorizontalDivider()
                            SettingMenuItemRow(
                                title = stringResource(Res.string.settings_section_appearance),
                                description = stringResource(Res.string.chat_info_appearance_desc),
                                onClick = remember { { page = ChatSettingsPage.APPEARANCE } },
                                leadingIcon = Icons.Rounded.Palette,
                            )
                            HorizontalDivider()
                            SettingMenuItemRow(
                                title = stringResource(Res.string.chat_info_behavior),
                                description = stringResource(Res.string.chat_info_behavior_desc),
                                onClick = remember { { page = ChatSettingsPage.BEHAVIOR } },
                                leadingIcon = Icons.Rounded.TouchApp,
                            )
                        }
                    }
                    // Shows the reply preferences scoped to this chat and constrained by the
                    // character's rules, followed by a summary of those rules.
                    ChatSettingsPage.MODIFIERS -> {
                        ChatSettingsPageHeader(
                            title = stringResource(Res.string.ai_settings_section_modifiers),
                            onBack = remember { { page = ChatSettingsPage.MAIN } },
                        )
                        // An empty ModifierRules stands in when no character is given, so the
                        // section always receives a non-null rules value.
                        ChatReplyPreferencesSection(ChatPreferenceScope.CURRENT_CHAT, rules ?: ModifierRules())
                        // The summary appears only when a character supplied rules.
                        rules?.let { ModifierRulesSummary(it) }
                    }
                    ChatSettingsPage.APPEARANCE -> {
                        ChatSettingsPageHeader(
                            title = stringResource(Res.string.settings_section_appearance),
                            onBack = remember { { page = ChatSettingsPage.MAIN } },
                        )
                        ChatConversationDisplaySection()
                    }
                    // Groups the notification guidance and gesture sections on a single page, in
                    // that order.
                    ChatSettingsPage.BEHAVIOR -> {
                        ChatSettingsPageHeader(
                            title = stringResource(Res.string.chat_info_behavior),
                            onBack = remember { { page = ChatSettingsPage.MAIN } },
                        )
                        ChatNotificationsGuidanceSection()
                        ChatGesturesSection()
                    }
                }
            }
        }
    }
}

/**
 * Draws a back button next to the page title, and the button plays a haptic tap and then calls
 * onBack.
 */
@Composable
private fun ChatSettingsPageHeader(
    title: String,
    onBack: () -> Unit,
) {
    val haptics = rememberNokoHaptics()
    // Keyed on haptics and onBack, so a new back callback from the caller is picked up instead of
    // an old one staying captured.
    val backWithHaptic = remember(haptics, onBack) {
        {
            // The tap fires before onBack, so the feedback happens even if onBack changes the page
            // and removes this header.
            haptics.tap()
            onBack()
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // iOS gets a plain IconButton, while other platforms get a 44 dp filled tonal button using
        // the surfaceContainer color and the onSurface content color.
        if (PlatformInfo.isIos) {
            IconButton(onClick = backWithHaptic) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
            }
        } else {
            FilledTonalIconButton(
                onClick = backWithHaptic,
                modifier = Modifier.size(44.dp),
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
            }
        }
        // Leaves a small gap so the title does not touch the back button on either platform.
        Spacer(Modifier.width(4.dp))
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}
