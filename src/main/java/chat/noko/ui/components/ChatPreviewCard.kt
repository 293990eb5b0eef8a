/*
 * Renders a preview of how a character's chat would look: an optional title, then a fixed-height
 * card with a wallpaper backdrop and, anchored at its bottom, an avatar, the character's name and
 * a greeting bubble. The name falls back to a localized string when blank. That shown name and the
 * localized "you" label go to replaceTemplateVars together with the greeting, and the result goes
 * to rememberMarkdown. If the expanded greeting is blank, a localized placeholder goes through the
 * same two steps instead.
 */
package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import chat.noko.core.replaceTemplateVars
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_you
import chat.noko.shared.resources.explore_submit_preview_empty_greeting
import chat.noko.shared.resources.explore_submit_preview_name_fallback
import chat.noko.shared.resources.explore_submit_preview_title
import chat.noko.ui.theme.nokoCardShape
import chat.noko.ui.util.rememberMarkdown
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.stringResource

/**
 * Passing null for avatarModel shows a person icon instead of an image. greetingMaxLines limits
 * only a real greeting, not the placeholder. The height parameter fixes the card's height, 240dp
 * by default.
 */
@Composable
fun ChatPreviewCard(
    characterName: String,
    avatarModel: Any?,
    greeting: String,
    wallpaperModel: Any?,
    showTitle: Boolean = true,
    greetingMaxLines: Int = 4,
    height: Dp = 240.dp,
) {
    val userName = stringResource(Res.string.common_you)
    val fallbackName = stringResource(Res.string.explore_submit_preview_name_fallback)
    // ifBlank catches both empty and whitespace-only names, so "   " also shows the fallback. The
    // same shownName feeds the name label and both template expansions, so they always agree.
    val shownName = characterName.ifBlank { fallbackName }
    // The blank check below tests this expanded text, not the raw greeting.
    val expandedGreeting: String = replaceTemplateVars(greeting, shownName, userName)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (showTitle) {
            Text(
                text = stringResource(Res.string.explore_submit_preview_title),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Clipping before the background makes the background follow nokoCardShape. The clip also
        // trims the backdrop and every child at the card's rounded edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(nokoCardShape)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // Box stacks its children in declaration order, so this backdrop, composed first, sits
            // behind the message column.
            ChatWallpaperBackdrop(wallpaperModel)
            // Arrangement.spacedBy with Alignment.Bottom packs the rows against the bottom
            // padding, leaving the space above them to the wallpaper.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The 32dp circle's surfaceContainerHigh background shows behind whatever the
                    // avatar does not cover, such as an image that has not loaded yet or the
                    // smaller 18dp icon.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (avatarModel != null) {
                            // ContentScale.Crop fills the circle without stretching the image. The
                            // description is null because the name is shown beside it.
                            AsyncImage(
                                model = avatarModel,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Rounded.Person,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // weight(1f) hands this column all the width left after the avatar and
                    // spacing, so a long name ellipsizes on one line and the bubble fills the
                    // rest.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = shownName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = nokoCardShape,
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            // The placeholder has no maxLines, so it is shown in full, and it uses
                            // the onSurfaceVariant color rather than the default text color.
                            if (expandedGreeting.isBlank()) {
                                Text(
                                    text = rememberMarkdown(
                                        replaceTemplateVars(
                                            stringResource(Res.string.explore_submit_preview_empty_greeting),
                                            shownName,
                                            userName,
                                        ),
                                    ),
                                    modifier = Modifier.padding(16.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            } else {
                                // With the default greetingMaxLines of 4, a greeting longer than
                                // four lines is cut at the fourth with an ellipsis.
                                Text(
                                    text = rememberMarkdown(expandedGreeting),
                                    modifier = Modifier.padding(16.dp),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = greetingMaxLines,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                    Surface(shape = nokoCardShape, color = MaterialTheme.colorScheme.surfaceVariant) {
                    }
                }
            }
        }
    }
}
