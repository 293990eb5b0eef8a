/*
 * Builds the chat preferences screen as a scaffold with a back action that wraps a scrolling
 * column of three titled groups. Each group hosts section composables from the chat package. Group
 * titles and the screen title come from string resources, so they follow the app's localization.
 */
package chat.noko.ui.screens

import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_section_modifiers
import chat.noko.shared.resources.chat_info_behavior
import chat.noko.shared.resources.settings_chat_preferences
import chat.noko.shared.resources.settings_section_appearance
import chat.noko.ui.components.NokoListGroup
import chat.noko.ui.components.NokoScreenScaffold
import chat.noko.ui.components.SettingsScrollColumn
import chat.noko.ui.screens.chat.ChatConversationDisplaySection
import chat.noko.ui.screens.chat.ChatGesturesSection
import chat.noko.ui.screens.chat.ChatNotificationsGuidanceSection
import chat.noko.ui.screens.chat.ChatPreferenceScope
import chat.noko.ui.screens.chat.ChatReplyPreferencesSection
import org.jetbrains.compose.resources.stringResource

@Composable
fun ChatPreferencesScreen(onBack: () -> Unit) {
    // The sections of the chat's settings sheet, here editing the defaults every chat starts from.
    NokoScreenScaffold(title = stringResource(Res.string.settings_chat_preferences), onBack = onBack) { padding ->
        SettingsScrollColumn(padding) {
            NokoListGroup(title = stringResource(Res.string.ai_settings_section_modifiers)) {
                // Only this section in the screen takes a scope argument, and GLOBAL_DEFAULTS
                // selects which set of settings its controls read and write.
                ChatReplyPreferencesSection(ChatPreferenceScope.GLOBAL_DEFAULTS)
            }
            NokoListGroup(title = stringResource(Res.string.settings_section_appearance)) {
                ChatConversationDisplaySection()
            }
            NokoListGroup(title = stringResource(Res.string.chat_info_behavior)) {
                ChatNotificationsGuidanceSection()
                // The behavior group stacks two sections in call order, with notifications
                // guidance shown above gestures.
                ChatGesturesSection()
            }
        }
    }
}
