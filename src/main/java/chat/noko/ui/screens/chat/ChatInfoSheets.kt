/*
 * Two modal bottom sheets for the chat screen, each reading only its parameters plus a few shared
 * stores. CharacterProfileSheet shows the cast or the single active character: the group scene
 * comes from the controller's sharedScenario flow, and story stats are computed from
 * ChatStorage.recentChats. ChatInfoSheet derives participants, guard-blocked counts and context
 * usage from the message list it is given, then lists the model setup. When the model's context
 * length is unknown, it fetches the model list once and writes the details to SettingsManager.
 * Both sheets close only through the onDismiss callback the caller passes in.
 */
package chat.noko.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.core.ChatSessionController
import chat.noko.core.ChatStorage
import chat.noko.core.PromptBuilder
import chat.noko.core.SettingsManager
import chat.noko.core.api.ApiClient
import chat.noko.core.api.ApiContext
import chat.noko.core.platform.NokoConfig
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.chat_info_guards
import chat.noko.shared.resources.chat_info_memory
import chat.noko.shared.resources.chat_info_memory_status_filling
import chat.noko.shared.resources.chat_info_memory_status_roomy
import chat.noko.shared.resources.chat_info_memory_status_trimming
import chat.noko.shared.resources.chat_info_memory_tokens
import chat.noko.shared.resources.chat_info_messages
import chat.noko.shared.resources.chat_info_mode
import chat.noko.shared.resources.chat_info_model
import chat.noko.shared.resources.chat_info_preset
import chat.noko.shared.resources.chat_info_setup
import chat.noko.shared.resources.chat_info_title
import chat.noko.shared.resources.chat_profile_edit_character
import chat.noko.shared.resources.chat_profile_met
import chat.noko.shared.resources.chat_profile_scene
import chat.noko.shared.resources.chat_profile_story_stats
import chat.noko.shared.resources.chat_profile_story_title
import chat.noko.shared.resources.chat_secret_label
import chat.noko.shared.resources.common_assistant
import chat.noko.shared.resources.settings_tap_to_select
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.components.CastAvatarStack
import chat.noko.ui.components.NokoModalBottomSheet
import chat.noko.ui.components.NokoSectionCard
import chat.noko.ui.components.NokoTonalActionButton
import chat.noko.ui.components.NokoUsageMeter
import chat.noko.ui.components.ReviewSection
import chat.noko.ui.components.SheetContentColumn
import chat.noko.ui.components.rememberNokoSheetState
import chat.noko.ui.screens.chatTimeLabel
import chat.noko.ui.util.formatTokens
import org.jetbrains.compose.resources.stringResource

/** Profile of the active character, or of the whole cast in a group chat. */
@Composable
internal fun CharacterProfileSheet(
    controller: ChatSessionController,
    isGroupChat: Boolean,
    castCharacters: List<PersonaEntry>,
    activeCharacter: PersonaEntry?,
    onEditCharacter: ((String) -> Unit)?,
    onTapHaptic: () -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberNokoSheetState()
    // Collected as state so the sheet recomposes when the shared scenario changes; only the group
    // branch reads it.
    val premise by controller.sharedScenario.collectAsState()
    NokoModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        SheetContentColumn {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // In a group chat the cast list drives both the stacked avatars and the title, and
                // the assistant label is passed as the fallback argument to
                // formatParticipantNames.
                if (isGroupChat) {
                    CastAvatarStack(cast = castCharacters, size = 72)
                    Text(
                        text = formatParticipantNames(
                            castCharacters.map { Participant(it.name, it.avatarFileName) },
                            stringResource(Res.string.common_assistant),
                        ),
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // activeCharacter may be null here, so the avatar falls back to the SmartToy
                    // icon and the title falls back to the assistant label.
                    NokoAvatar(
                        entry = activeCharacter,
                        fallbackIcon = Icons.Rounded.SmartToy,
                        size = 96,
                    )
                    Text(
                        text = activeCharacter?.name ?: stringResource(Res.string.common_assistant),
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // A group chat shows the shared scene only when it is non-null and not blank. A single
            // chat shows the character's description instead, capped at four lines with an
            // ellipsis.
            if (isGroupChat) {
                premise?.takeIf { it.isNotBlank() }?.let { text ->
                    ReviewSection(stringResource(Res.string.chat_profile_scene), text)
                }
            } else {
                activeCharacter?.description?.takeIf { it.isNotBlank() }?.let { desc ->
                    Text(
                        text = desc, style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center, maxLines = 4,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Story stats exist only for a single chat that has an active character.
                activeCharacter?.let { active ->
                    val charId = active.id
                    val recentChats by ChatStorage.recentChats.collectAsState()
                    // Keyed on the recent-chat list and the character id, so the filter reruns
                    // only when either changes. A chat counts when this character is its main
                    // character or is listed in its cast. Each chat is tested once, so a chat
                    // matching both conditions is not counted twice.
                    val storyChats = remember(recentChats, charId) {
                        recentChats.filter { it.characterId == charId || charId in it.castCharacterIds }
                    }
                    // A createdAt of zero or less is treated as unknown, which hides the "met"
                    // line.
                    val firstMet = active.createdAt.takeIf { it > 0L }
                    // With no matching chats the whole card is skipped, so the first-met line can
                    // only appear alongside at least one chat.
                    if (storyChats.isNotEmpty()) {
                        NokoSectionCard {
                            Text(
                                text = stringResource(Res.string.chat_profile_story_title),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // For example, three matching chats with 10, 4 and 0 messages pass 3
                            // and 14 to the stats string.
                            Text(
                                text = stringResource(
                                    Res.string.chat_profile_story_stats,
                                    storyChats.size,
                                    storyChats.sumOf { it.messageCount },
                                ),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            firstMet?.let {
                                Text(
                                    text = stringResource(Res.string.chat_profile_met, chatTimeLabel(it)),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
            // Group chats force this to null, so the edit button appears only in a single chat
            // that has both an active character and an edit callback.
            val editingId = if (isGroupChat) null else activeCharacter?.id
            if (onEditCharacter != null && editingId != null) {
                // The click plays the haptic, closes this sheet, then hands the captured character
                // id to the edit callback.
                NokoTonalActionButton(
                    label = stringResource(Res.string.chat_profile_edit_character),
                    icon = Icons.Rounded.Edit,
                    onClick = { onTapHaptic(); onDismiss(); onEditCharacter(editingId) },
                )
            }
        }
    }
}

/** Chat details: participants, memory usage and the model setup. */
@Composable
internal fun ChatInfoSheet(
    messages: List<ChatMessage>,
    modelContextLength: Int,
    isGroupChat: Boolean,
    modelId: String,
    modelName: String,
    apiKey: String,
    activePersona: PersonaEntry?,
    activeCharacter: PersonaEntry?,
    presetName: String,
    reduceMotion: Boolean,
    isSecretChat: Boolean,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberNokoSheetState()
    // Counts the messages flagged as blocked by the guard; the stats tile further down shows only
    // a positive count.
    val guardBlocks by remember { derivedStateOf { messages.count { it.guardBlocked } } }
    // Rebuilt when the context length or group flag changes, so a length that becomes known after
    // the lookup below feeds a new estimate. The result supplies fraction, used and budget for the
    // memory meter.
    val contextUsage by remember(modelContextLength, isGroupChat) {
        derivedStateOf { PromptBuilder.estimateContextUsage(messages, modelContextLength, isGroupChat) }
    }
    // When the context length is unknown, look the model up and store its details.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the effect runs once each time the sheet enters composition, and only
        // when the length is zero or less and a model id exists. The steps run in order: resolve
        // credentials, configure a session with the bearer and base URL, then list models.
        // runCatching swallows any failure, so the sheet still opens without the lookup.
        if (modelContextLength <= 0 && modelId.isNotBlank()) {
            runCatching {
                val ctx = ApiContext.resolveFresh(apiKey)
                val session = ApiClient.configure(ctx.bearer, ctx.baseUrl)
                val models = ApiClient.getModels(session)
                // Only an exact id match is stored, as id, display name, context length and
                // reserve price; if no model matches, settings stay unchanged.
                models.data.firstOrNull { it.id == modelId }?.let { m ->
                    SettingsManager.setSelectedModel(m.id, m.displayName, m.contextLength, m.reserveInputMicrosPerMtok)
                }
            }
        }
    }
    // Built from user messages, skipping greetings, as name and avatar pairs. Pairs with neither a
    // name nor an avatar are dropped and repeated pairs are removed with distinct. If nothing
    // remains, the active persona stands in, or the list is empty when there is no persona.
    val userParticipants by remember(activePersona?.id) {
        derivedStateOf {
            val dialogue = messages
                .filter { it.role == ChatMessage.Role.USER && !it.isGreeting }
                .map { Participant(it.senderName, it.senderAvatarFileName) }
                .filter { it.name != null || it.avatarFileName != null }
                .distinct()
            dialogue.ifEmpty {
                activePersona?.let { listOf(Participant(it.name, it.avatarFileName)) } ?: emptyList()
            }
        }
    }
    // Same pattern for assistant messages, except greetings are kept; the active character is the
    // fallback.
    val aiParticipants by remember(activeCharacter?.id) {
        derivedStateOf {
            val dialogue = messages
                .filter { it.role == ChatMessage.Role.ASSISTANT }
                .map { Participant(it.senderName, it.senderAvatarFileName) }
                .filter { it.name != null || it.avatarFileName != null }
                .distinct()
            dialogue.ifEmpty {
                activeCharacter?.let { listOf(Participant(it.name, it.avatarFileName)) } ?: emptyList()
            }
        }
    }
    NokoModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        SheetContentColumn(title = stringResource(Res.string.chat_info_title)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = stringResource(Res.string.chat_info_messages),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The participants card is skipped when neither side has anyone.
                if (userParticipants.isNotEmpty() || aiParticipants.isNotEmpty()) {
                    ParticipantsCard(userParticipants, aiParticipants)
                }
                ChatEncryptionCard(reduceMotion = reduceMotion)
                NokoSectionCard(padding = 8.dp) {
                    // Status thresholds: 1.0 or more reads as trimming, 0.8 or more as filling,
                    // and anything lower as roomy. The critical flag starts at 0.9, so 0.85 is
                    // filling and not critical, 0.95 is filling and critical, and 1.0 sets both
                    // flags. The token detail line appears only in debug builds.
                    NokoUsageMeter(
                        icon = Icons.Rounded.DataUsage,
                        title = stringResource(Res.string.chat_info_memory),
                        progress = contextUsage.fraction,
                        reduceMotion = reduceMotion,
                        status = stringResource(
                            when {
                                contextUsage.fraction >= 1f -> Res.string.chat_info_memory_status_trimming
                                contextUsage.fraction >= 0.8f -> Res.string.chat_info_memory_status_filling
                                else -> Res.string.chat_info_memory_status_roomy
                            },
                        ),
                        detail = if (NokoConfig.isDebug) stringResource(
                            Res.string.chat_info_memory_tokens,
                            formatTokens(contextUsage.used),
                            formatTokens(contextUsage.budget),
                        ) else null,
                        statusCritical = contextUsage.fraction >= 1f,
                        critical = contextUsage.fraction >= 0.9f,
                    )
                }
                // The guard tile appears only when at least one message was blocked.
                if (guardBlocks > 0) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        StatTile(
                            stringResource(Res.string.chat_info_guards), guardBlocks.toString(), modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = stringResource(Res.string.chat_info_setup),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The model row prefers the display name, then the id, and finally the
                // tap-to-select prompt; a blank value counts as missing.
                InfoRow(
                    stringResource(Res.string.chat_info_model),
                    modelName.takeIf { it.isNotBlank() }
                        ?: modelId.takeIf { it.isNotBlank() }
                        ?: stringResource(Res.string.settings_tap_to_select),
                )
                InfoRow(stringResource(Res.string.chat_info_preset), presetName)
                // The mode row is added only for secret chats.
                if (isSecretChat) {
                    InfoRow(stringResource(Res.string.chat_info_mode), stringResource(Res.string.chat_secret_label))
                }
            }
        }
    }
}
