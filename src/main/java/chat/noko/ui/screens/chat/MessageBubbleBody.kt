package chat.noko.ui.screens.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import chat.noko.model.BLOCK_TAG_IMAGE
import chat.noko.model.ChatMessage
import chat.noko.model.PersonaEntry
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.ai_settings_modifier_reasoning
import chat.noko.shared.resources.chat_reasoning_thinking
import chat.noko.shared.resources.chat_reasoning_thought_for
import chat.noko.ui.components.InlineMessageImages
import chat.noko.ui.components.MessageBlocks
import chat.noko.ui.components.MessageImageCard
import chat.noko.ui.components.localImagePath
import chat.noko.ui.components.streaming.StreamingTextSlideUp
import chat.noko.ui.motion.LocalNokoMotion
import chat.noko.ui.motion.REASONING_COLLAPSE_DELAY_MS
import chat.noko.ui.motion.reasoningChevronSpec
import chat.noko.ui.motion.reasoningEnter
import chat.noko.ui.motion.reasoningExit
import chat.noko.ui.motion.rememberReasoningPulse
import chat.noko.ui.motion.rememberTypingDotsMotion
import chat.noko.ui.util.displayModel
import chat.noko.ui.util.inlineImageTag
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * What a bubble holds: the reply's reasoning, its blocks, and its text with the speaker's gallery
 * images in place (an `<img>` block or a keyword-triggered image). While the reply is awaited the
 * typing dots stand in for it; a reply streamed here reveals its text as it arrives.
 */
@Composable
internal fun MessageBubbleBody(
    message: ChatMessage,
    speaker: PersonaEntry?,
    streaming: Boolean,
    bubbleMaxWidth: Dp,
) {
    val gallery = speaker?.gallery.orEmpty()
    val (imageBlocks, blocks) = message.displayBlocks().partition { it.tag == BLOCK_TAG_IMAGE }
    val reasoning = message.reasoning
    if (!reasoning.isNullOrBlank()) ReasoningSection(reasoning, message.reasoningMs, streaming && message.reasoningMs == null)
    MessageBlocks(blocks, speaker?.customModifiers.orEmpty(), bubbleMaxWidth)
    val style = MaterialTheme.typography.bodyLarge.copy(
        color = if (message.guardBlocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
    )
    if (streaming && message.content.isEmpty()) {
        if (blocks.isEmpty() && reasoning.isNullOrBlank()) TypingDots()
        return
    }
    // A reply streamed while on screen keeps revealing after the stream ends, so its tail eases in.
    var revealing by remember(message.id) { mutableStateOf(streaming) }
    LaunchedEffect(streaming) { if (streaming) revealing = true }
    val imageTags = imageBlocks.joinToString("") { inlineImageTag(it.text) }
    if (revealing) {
        StreamingTextSlideUp(text = message.content, isStreaming = streaming, style = style)
        if (!streaming && imageTags.isNotEmpty()) InlineMessageImages(imageTags, gallery, bubbleMaxWidth, style)
    } else {
        InlineMessageImages(message.content + imageTags, gallery, bubbleMaxWidth, style)
    }
    // An image the reply's words triggered, unless the reply already shares one.
    if (!streaming && imageTags.isEmpty() && "<img>" !in message.content) {
        message.imageFileName?.let { name -> gallery.firstOrNull { it.fileName == name } }?.let { image ->
            MessageImageCard(image.displayModel { localImagePath(it) }, bubbleMaxWidth)
        }
    }
}

/**
 * The reply's reasoning, folded under a header. It opens while the model is [thinking], with the
 * header pulsing, and folds again a moment after the reply starts; a tap opens or folds it.
 */
@Composable
private fun ReasoningSection(reasoning: String, reasoningMs: Long?, thinking: Boolean) {
    val motion = LocalNokoMotion.current
    var expanded by remember { mutableStateOf(thinking) }
    // Only a change of thinking starts this, so a section opened by hand later stays open.
    LaunchedEffect(thinking) {
        if (thinking) {
            expanded = true
        } else if (expanded) {
            delay(REASONING_COLLAPSE_DELAY_MS)
            expanded = false
        }
    }
    val pulse by rememberReasoningPulse(active = thinking)
    val chevron by animateFloatAsState(if (expanded) 180f else 0f, motion.reasoningChevronSpec(), label = "reasoning_chevron")
    Column(Modifier.testTag("chat_reasoning")) {
        Row(
            Modifier.clickable { expanded = !expanded }.padding(vertical = 2.dp).alpha(pulse),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = when {
                    thinking -> stringResource(Res.string.chat_reasoning_thinking)
                    reasoningMs != null -> stringResource(Res.string.chat_reasoning_thought_for, "%.1f".format(reasoningMs / 1000.0))
                    else -> stringResource(Res.string.ai_settings_modifier_reasoning)
                },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Icon(Icons.Filled.ExpandMore, contentDescription = null, modifier = Modifier.size(16.dp).rotate(chevron))
        }
        AnimatedVisibility(visible = expanded, enter = motion.reasoningEnter(), exit = motion.reasoningExit()) {
            Text(
                text = reasoning,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 8.dp, top = 2.dp, bottom = 4.dp).testTag("chat_reasoning_text"),
            )
        }
    }
}

/** Three dots pulsing in turn while the reply is awaited. */
@Composable
private fun TypingDots() {
    val dots = rememberTypingDotsMotion(count = 3)
    Row(
        Modifier.padding(vertical = 6.dp).testTag("chat_typing"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        dots.forEach { dot ->
            Box(
                Modifier
                    .graphicsLayer { alpha = dot.alpha.value; translationY = dot.offsetY.value * density }
                    .size(7.dp)
                    .background(color, CircleShape),
            )
        }
    }
}
