/*
 * Takes the reveal prefix from rememberStreamingReveal and parses it with parseMarkdown. While
 * streaming and the reveal still trails the full text, it first trims one unfinished trailing
 * delimiter. Under that same condition it styles the last twelve parsed characters, one by one,
 * before handing the result to Text.
 */
package chat.noko.ui.components.streaming

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextGeometricTransform

import chat.noko.ui.motion.rememberStreamingReveal
import chat.noko.ui.util.parseMarkdown

/**
 * Renders streamed Markdown text as it is revealed. While streaming, the last characters of the
 * revealed text fade out and widen towards the leading edge.
 */
@Composable
fun StreamingTextSlideUp(
    text: String,
    isStreaming: Boolean,
    modifier: Modifier = Modifier,
    style: androidx.compose.ui.text.TextStyle,
) {
    val displayed = rememberStreamingReveal(text)
    // Trimming happens only mid-reveal: once the reveal catches up or streaming stops, a real
    // closing delimiter at the very end is kept.
    val renderText = if (isStreaming && displayed.length < text.length) {
        stripTrailingDelimiters(displayed)
    } else {
        displayed
    }
    val parsed = parseMarkdown(renderText)
    val isTrailingEdge = isStreaming && displayed.length < text.length && parsed.isNotEmpty()

    val styledText = if (isTrailingEdge) {
        val window = 12
        // With 20 parsed characters, coldStart is 8 and span is 12. With 5 characters, coldStart
        // is 0 and span is 5, so short text spreads the gradient over all of it.
        val coldStart = (parsed.length - window).coerceAtLeast(0)
        val span = (parsed.length - coldStart).coerceAtLeast(1)
        val baseColor = MaterialTheme.colorScheme.onSurface
        AnnotatedString.Builder().apply {
            append(parsed)
            for (i in coldStart until parsed.length) {
                // 1 at the last character, falling towards 0 further back
                val norm = (1f - (parsed.length - 1 - i).toFloat() / span).coerceIn(0f, 1f)
                // For the last character (norm 1), alpha is 0.1 and scaleX is 1.18. With span 12,
                // the first styled character has norm 1/12, giving alpha about 0.925 and scaleX
                // about 1.015.
                val alpha = 1f - norm * 0.9f
                val scale = 1f + norm * 0.18f
                addStyle(
                    SpanStyle(
                        color = baseColor.copy(alpha = alpha),
                        textGeometricTransform = TextGeometricTransform(scaleX = scale),
                    ),
                    start = i,
                    end = i + 1,
                )
            }
        }.toAnnotatedString()
    } else {
        parsed
    }

    Text(text = styledText, modifier = modifier, style = style)
}
