/*
 * Turns one HomeSuggestion into a spotlight card. A when over its kind fills five locals: avatar,
 * title, body, primary action and an optional secondary action. One shared layout then draws those
 * locals. Each kind reads only its own fields and sends its buttons to one of the navigation
 * callbacks passed in, so the card holds no state and never navigates by itself. Titles and most
 * bodies come from string resources, filled with the character name, tag or day count where the
 * kind has one. The story and reunion kinds show body text they carry themselves.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import chat.noko.model.ChatSessionMeta
import chat.noko.model.ORIGIN_EXPLORE
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.home_suggest_chat_now
import chat.noko.shared.resources.home_suggest_chat_with
import chat.noko.shared.resources.home_suggest_continue
import chat.noko.shared.resources.home_suggest_explore_new
import chat.noko.shared.resources.home_suggest_explore_new_body
import chat.noko.shared.resources.home_suggest_explore_stale
import chat.noko.shared.resources.home_suggest_explore_stale_body
import chat.noko.shared.resources.home_suggest_persona_new
import chat.noko.shared.resources.home_suggest_persona_new_body
import chat.noko.shared.resources.home_suggest_persona_shape
import chat.noko.shared.resources.home_suggest_persona_shape_body
import chat.noko.shared.resources.home_suggest_reunion
import chat.noko.shared.resources.home_suggest_rut
import chat.noko.shared.resources.home_suggest_rut_body
import chat.noko.shared.resources.home_suggest_say_hi
import chat.noko.shared.resources.home_suggest_story_cliffhanger
import chat.noko.shared.resources.home_suggest_story_deep
import chat.noko.shared.resources.home_suggest_story_question
import chat.noko.shared.resources.home_suggest_story_unread
import chat.noko.shared.resources.home_suggest_streak_milestone
import chat.noko.shared.resources.home_suggest_streak_milestone_body
import chat.noko.shared.resources.home_suggest_streak_save
import chat.noko.shared.resources.home_suggest_streak_save_body
import chat.noko.shared.resources.home_suggest_view_card
import chat.noko.shared.resources.persona_list_title_characters
import chat.noko.shared.resources.persona_list_title_personas
import chat.noko.shared.resources.tab_explore
import chat.noko.ui.components.NokoAvatar
import chat.noko.ui.util.HomeSuggestion
import chat.noko.ui.util.StoryMood
import org.jetbrains.compose.resources.stringResource

/**
 * The Home spotlight: one card for the picked [suggestion], with its action and, for some kinds,
 * a second one. [onChatNow] reopens the newest chat (the streak card).
 */
@Composable
internal fun HomeSuggestionCard(
    suggestion: HomeSuggestion,
    onOpenSessionAt: (ChatSessionMeta) -> Unit,
    onOpenSessionById: (String?) -> Unit,
    onChatNow: () -> Unit,
    onGoToExplore: () -> Unit,
    onGoToCharacters: () -> Unit,
    onGoToPersonas: () -> Unit,
    onOpenCharacter: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // (avatar name and file, or null for the icon), title, body, primary action, optional second action.
    val avatar: Pair<String, String?>?
    val title: String
    // Nullable so the layout can leave out the body Text; the body?.let below skips it when the
    // value is null.
    val body: String?
    val primary: Pair<String, () -> Unit>
    // A var with a null default, so only the branches that add a second button touch it; every
    // other kind shows a single button.
    var secondary: Pair<String, () -> Unit>? = null
    // The vals above are read after this when, so every branch must assign avatar, title, body and
    // primary; adding a HomeSuggestion kind needs a branch here that assigns all four.
    when (suggestion) {
        is HomeSuggestion.StoryCall -> {
            val name = suggestion.meta.characterName
            // The avatar file may be null; NokoAvatar still gets the name and falls back to the
            // SmartToy icon.
            avatar = name to suggestion.meta.avatarFileName
            // Order matters here: unread is checked first, so an unread story whose mood is
            // QUESTION still gets the unread title. Any mood other than QUESTION or CLIFFHANGER
            // gets the deep title.
            title = when {
                suggestion.unread -> stringResource(Res.string.home_suggest_story_unread, name)
                suggestion.mood == StoryMood.QUESTION -> stringResource(Res.string.home_suggest_story_question, name)
                suggestion.mood == StoryMood.CLIFFHANGER -> stringResource(Res.string.home_suggest_story_cliffhanger, name)
                else -> stringResource(Res.string.home_suggest_story_deep, name)
            }
            body = suggestion.body
            // The lambda hands the whole meta to onOpenSessionAt rather than an id, so the caller
            // can open that exact session.
            primary = stringResource(Res.string.home_suggest_continue) to { onOpenSessionAt(suggestion.meta) }
        }
        is HomeSuggestion.StreakSave -> {
            // A null avatar makes the layout show the AutoAwesome icon instead of NokoAvatar.
            avatar = null
            // The milestone flag picks both the title and the body. Both titles take the day
            // count, so a 7-day streak puts 7 into whichever title is chosen.
            if (suggestion.isMilestone) {
                title = stringResource(Res.string.home_suggest_streak_milestone, suggestion.days)
                body = stringResource(Res.string.home_suggest_streak_milestone_body)
            } else {
                title = stringResource(Res.string.home_suggest_streak_save, suggestion.days)
                body = stringResource(Res.string.home_suggest_streak_save_body)
            }
            // onChatNow is passed as is; per the doc comment it reopens the newest chat.
            primary = stringResource(Res.string.home_suggest_chat_now) to onChatNow
        }
        is HomeSuggestion.RutBreaker -> {
            // The avatar and the buttons all use the suggested character (fresh), not the one the
            // user is in a rut with.
            avatar = suggestion.fresh.name to suggestion.fresh.avatarFileName
            title = stringResource(Res.string.home_suggest_rut)
            // The resource is filled with the tag first and the character name second, in that
            // argument order.
            body = stringResource(Res.string.home_suggest_rut_body, suggestion.tag, suggestion.fresh.name)
            primary = stringResource(Res.string.home_suggest_chat_with, suggestion.fresh.name) to
                { onOpenSessionById(suggestion.fresh.id) }
            // The secondary button opens the whole character list for users who don't want the
            // suggested one.
            secondary = stringResource(Res.string.persona_list_title_characters) to onGoToCharacters
        }
        is HomeSuggestion.ExploreNudge -> {
            avatar = null
            // hasFav picks the title and the body from the same pair, so the title and body always
            // belong to the same variant.
            title = stringResource(if (suggestion.hasFav) Res.string.home_suggest_explore_new else Res.string.home_suggest_explore_stale)
            body = stringResource(if (suggestion.hasFav) Res.string.home_suggest_explore_new_body else Res.string.home_suggest_explore_stale_body)
            primary = stringResource(Res.string.tab_explore) to onGoToExplore
        }
        is HomeSuggestion.PersonaNudge -> {
            avatar = null
            title = stringResource(if (suggestion.hasNamed) Res.string.home_suggest_persona_shape else Res.string.home_suggest_persona_new)
            body = stringResource(if (suggestion.hasNamed) Res.string.home_suggest_persona_shape_body else Res.string.home_suggest_persona_new_body)
            // The action label reuses the personas list title, and the button opens that list.
            primary = stringResource(Res.string.persona_list_title_personas) to onGoToPersonas
        }
        is HomeSuggestion.Reunion -> {
            val c = suggestion.character
            avatar = c.name to c.avatarFileName
            title = stringResource(Res.string.home_suggest_reunion, c.name)
            body = suggestion.line
            // Say hi opens or starts a chat by the character's id through onOpenSessionById.
            primary = stringResource(Res.string.home_suggest_say_hi) to { onOpenSessionById(c.id) }
            // A character adopted from Explore keeps its card's id, so its card can be reopened.
            if (c.origin == ORIGIN_EXPLORE) {
                secondary = stringResource(Res.string.home_suggest_view_card) to { onOpenCharacter(c.id) }
            }
        }
    }
    // The primaryContainer colours set this card apart from the surface around it; contentColor
    // makes the icon and texts follow onPrimaryContainer.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (avatar != null) {
                    // The avatar is drawn at size 40, the same row as the title.
                    NokoAvatar(name = avatar.first, avatarFileName = avatar.second, fallbackIcon = Icons.Rounded.SmartToy, size = 40)
                } else {
                    Icon(Icons.Rounded.AutoAwesome, contentDescription = null)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the title all the width left after the avatar and the 12 dp
                // spacer, so a long title wraps instead of pushing the row wider.
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            }
            body?.let {
                // The body is capped at three lines and ends with an ellipsis, so a long story
                // line can't stretch the card.
                Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // spacedBy with Alignment.End packs the buttons against the right edge. The secondary
            // button is emitted first, so it sits to the left of the primary one.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
                secondary?.let { (label, action) -> TextButton(onClick = action) { Text(label) } }
                FilledTonalButton(onClick = primary.second) { Text(primary.first) }
            }
        }
    }
}
