/*
 * Renders the non-prose parts of a chat message in Compose: styled tag blocks, tappable image
 * cards and gallery thumbnails. MessageBlocks looks up each block's tag in the declared modifiers
 * and sends it to one of three private renderers, each capped at the bubble width.
 * InlineMessageImages splits message text into prose and image segments, resolves each image name
 * against the gallery and feeds the result to MessageImageCard. GalleryThumbnail and the inline
 * cards both build their image model through displayModel with localImagePath as the file-name
 * resolver.
 */
package chat.noko.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.stringResource
import chat.noko.core.AvatarStorage
import chat.noko.core.GalleryTrigger
import chat.noko.model.BlockStyle
import chat.noko.model.CharacterImage
import chat.noko.model.CustomModifier
import chat.noko.model.MessageBlock
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.bubble_image_close
import chat.noko.shared.resources.bubble_image_open
import chat.noko.ui.platform.rememberNokoHaptics
import chat.noko.ui.theme.nokoCardShape
import chat.noko.ui.util.MessageSegment
import chat.noko.ui.util.displayModel
import chat.noko.ui.util.rememberMarkdown
import chat.noko.ui.util.splitInlineImages

/**
 * Renders a message's [blocks] in the visual style the modifier declared for
 * each tag. Blocks whose tag has no matching declaration fall back to the
 * thought style.
 */
@Composable
fun MessageBlocks(
    blocks: List<MessageBlock>,
    modifiers: List<CustomModifier>,
    bubbleMaxWidth: Dp,
) {
    // An empty list emits nothing, not even an empty Column, so no spacing is added to the bubble.
    if (blocks.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        blocks.forEach { block ->
            val declared = modifiers.firstOrNull { it.tag == block.tag }
            // When several modifiers share a tag, the first one in the list wins; a tag with no
            // declaration, or a null declaration, renders as THOUGHT.
            when (declared?.style ?: BlockStyle.THOUGHT) {
                BlockStyle.THOUGHT -> ThoughtBlock(block.text, bubbleMaxWidth)
                // The chip label falls back to the raw tag when the declaration has no label, so a
                // tag "mood" with a null label shows "mood" beside its text.
                BlockStyle.CHIP -> ChipBlock(declared?.label ?: block.tag, block.text, bubbleMaxWidth)
                BlockStyle.QUOTE -> QuoteBlock(block.text, bubbleMaxWidth)
            }
        }
    }
}

/**
 * Dashed rounded outline around italic, muted text.
 */
@Composable
private fun ThoughtBlock(text: String, bubbleMaxWidth: Dp) {
    val dash = MaterialTheme.colorScheme.outline
    val cornerDp = 14.dp
    // The outer top padding comes before drawBehind, so the dashed border starts below that gap;
    // the inner padding comes after, keeping the text inset from the stroke.
    Box(
        modifier = Modifier
            .padding(top = 4.dp)
            .widthIn(max = bubbleMaxWidth)
            .drawBehind {
                // Sizes are converted to pixels inside the draw scope, so the corner radius and
                // stroke width follow screen density, while the dash intervals (9 on, 6 off) are
                // raw pixels.
                val r = cornerDp.toPx()
                drawRoundRect(
                    color = dash,
                    cornerRadius = CornerRadius(r, r),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(9f, 6f)),
                    ),
                )
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontStyle = FontStyle.Italic,
            ),
        )
    }
}

/**
 * Pill-shaped chip showing a faded small label followed by the block text.
 */
@Composable
private fun ChipBlock(label: String, text: String, bubbleMaxWidth: Dp) {
    // A 999 dp corner radius is larger than any chip height, so the ends render fully rounded.
    Surface(
        modifier = Modifier
            .padding(top = 4.dp)
            .widthIn(max = bubbleMaxWidth),
        shape = RoundedCornerShape(999.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Text preceded by a thin accent bar in the primary colour.
 */
@Composable
private fun QuoteBlock(text: String, bubbleMaxWidth: Dp) {
    val accent = MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .widthIn(max = bubbleMaxWidth),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The bar has no content of its own, so it is 3 dp wide and takes its minimum 20 dp
        // height, aligned to the top of the text.
        Box(
            modifier = Modifier
                .width(3.dp)
                .heightIn(min = 20.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(accent),
        )
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Inline picture card under a character bubble, capped at the bubble width.
 *  Tap expands it in a [NokoDialog], tap again to close. */
@Composable
fun MessageImageCard(model: Any?, bubbleMaxWidth: Dp) {
    // Keyed on model, so showing a different image resets the card to collapsed.
    var expanded by remember(model) { mutableStateOf(false) }
    val haptics = rememberNokoHaptics()
    // The state and haptics are created before this return, so the same calls run whether or not
    // model is null.
    if (model == null) return
    val openLabel = stringResource(Res.string.bubble_image_open)
    // Crop fills the width-capped, 200 dp-high box, trimming the overflow; the expanded copy below
    // uses Fit so the whole image is visible.
    AsyncImage(
        model = model,
        contentDescription = openLabel,
        modifier = Modifier
            .padding(top = 6.dp)
            .widthIn(max = bubbleMaxWidth)
            .heightIn(max = 200.dp)
            .clip(nokoCardShape)
            .clickable { haptics.tap(); expanded = true },
        contentScale = ContentScale.Crop,
    )
    if (expanded) {
        val closeLabel = stringResource(Res.string.bubble_image_close)
        // Dismissing the dialog and tapping the enlarged image both clear expanded, closing it the
        // same way.
        NokoDialog(onDismissRequest = { expanded = false }) {
            AsyncImage(
                model = model,
                contentDescription = closeLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(nokoCardShape)
                    .clickable { haptics.tap(); expanded = false },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** Square gallery thumbnail: the image if it resolves, a neutral tile
 *  otherwise. */
@Composable
fun GalleryThumbnail(
    image: CharacterImage,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Cached per image, so displayModel and the avatar-path lookup run again only when image
    // changes.
    val model = remember(image) { image.displayModel { localImagePath(it) } }
    // Equal min and max height plus a fixed width make the box square; the background sits under
    // the clip and shows wherever no image is drawn.
    Box(
        modifier = modifier
            .width(size)
            .heightIn(size, size)
            .clip(nokoCardShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
    ) {
        if (model != null) {
            AsyncImage(
                model = model,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Resolves an image file name to its path in the avatar store, or null
 *  if that fails. */
fun localImagePath(fileName: String): String? = try {
    // Any Throwable from the lookup or toString becomes null, so callers treat a failed lookup
    // like a missing image.
    AvatarStorage.getPath(fileName).toString()
} catch (_: Throwable) {
    null
}

/** A message's prose, with each inline image reference swapped for an
 *  image card at its position. */
@Composable
fun InlineMessageImages(
    content: String,
    gallery: List<CharacterImage>,
    bubbleMaxWidth: Dp,
    textStyle: TextStyle,
) {
    // Segments are emitted in their text order, prose through Markdown rendering, so images appear
    // between the paragraphs around them.
    splitInlineImages(content).forEach { segment ->
        when (segment) {
            is MessageSegment.Prose -> Text(
                text = rememberMarkdown(segment.text),
                style = textStyle,
            )
            is MessageSegment.Image -> {
                val image = GalleryTrigger.byName(segment.name, gallery)
                // A name that matches no gallery entry is dropped silently, leaving no placeholder
                // in the message.
                if (image != null) {
                    // If displayModel returns null, MessageImageCard returns early and draws
                    // nothing.
                    MessageImageCard(
                        model = image.displayModel { localImagePath(it) },
                        bubbleMaxWidth = bubbleMaxWidth,
                    )
                }
            }
        }
    }
}
