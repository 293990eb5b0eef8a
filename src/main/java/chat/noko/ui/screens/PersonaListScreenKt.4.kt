package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import chat.noko.model.ChatSessionMeta
import chat.noko.model.PersonaEntry
import chat.noko.model.PersonaType
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_undone
import chat.noko.shared.resources.persona_list_bulk_delete_post
import chat.noko.shared.resources.persona_list_bulk_delete_pre
import chat.noko.shared.resources.persona_list_chats_count
import chat.noko.ui.components.NokoAvatar
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PersonaListContent(
    isAll: Boolean,
    bulkPhrase: StringResource,
    count: Int,
    recentChats: State<List<ChatSessionMeta>>,
    bulkDeleteTargets: MutableState<List<PersonaEntry>>,
    type: PersonaType,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (isAll) {
            Text(
                buildAnnotatedString {
                    append(stringResource(Res.string.persona_list_bulk_delete_pre))
                    withStyle(
                        SpanStyle(
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold,
                        ),
                    ) {
                        // The phrase is formatted with count and drawn bold in the error color
                        // between the pre and post strings.
                        append(stringResource(bulkPhrase, count))
                    }
                    append(stringResource(Res.string.persona_list_bulk_delete_post))
                },
            )

            // Reading both values during composition makes this block recompose whenever the chats
            // or the targets change, which also re-keys the remembered counts.
            val allChats = recentChats.value
            val targets = bulkDeleteTargets.value
            // Per-target chat counts, recomputed only when the chats or the
            // targets change. Only characters own chats; other types count 0.
            val chatCountsByTarget = remember(allChats, targets) {
                targets.associateWith { target ->
                    if (type == PersonaType.CHARACTER) {
                        // A chat counts toward a target only when its characterId equals the
                        // target's id.
                        allChats.count { it.characterId == target.id }
                    } else {
                        0
                    }
                }
            }
            // The two targets with the most chats.
            val topTargets = targets
                .sortedByDescending { chatCountsByTarget[it] ?: 0 }
                .take(2)
            // The sort is descending, so if the first target has 0 chats then every target has 0.
            // That is always the case for non-character types, so the list is skipped. The sort is
            // stable, so counts [2, 5, 5] give the two 5-count targets in their original order.
            val hasAnyChats = topTargets.any { (chatCountsByTarget[it] ?: 0) > 0 }
            if (hasAnyChats) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (target in topTargets) {
                        val chatCount = chatCountsByTarget[target] ?: 0
                        // One of the top two can still have 0 chats, for example counts [4, 0]. It
                        // gets no row, so one or two rows show.
                        if (chatCount > 0) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                NokoAvatar(
                                    target,
                                    Icons.Rounded.Person,
                                    32,
                                    false,
                                )
                                Column(
                                    modifier = Modifier,
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(target.name, style = MaterialTheme.typography.bodyMedium)
                                    // chatCount is passed twice: first to choose the plural form,
                                    // then as the number shown in the text.
                                    Text(
                                        text = pluralStringResource(
                                            Res.plurals.persona_list_chats_count,
                                            chatCount,
                                            chatCount,
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // When not every entry is targeted, only the generic cannot-be-undone notice is shown.
            Text(stringResource(Res.string.common_undone))
        }
    }
}
