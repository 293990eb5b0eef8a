package chat.noko.ui.util

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Minimal inline-markdown → [AnnotatedString]:
 *
 *  - `***bold italic***`
 *  - `**bold**`
 *  - `*italic*` (ignored if the opening * is followed by a space or the closing * is preceded by one)
 *  - `` `code` ``
 *  - `~~strike~~`
 *
 * Nested combinations (e.g. bold containing italic) are handled via a simple
 * recursive descent over the supported delimiters.
 */
@Composable
fun parseMarkdown(text: String): AnnotatedString {
    // The faded emphasis colour is shared by italic and bold-italic runs so both read as
    // narration.
    val codeBg = MaterialTheme.colorScheme.surfaceContainerHighest
    val codeFg = MaterialTheme.colorScheme.onSurface
    val emphasisFg = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    return buildAnnotatedString { parseInto(text, codeBg, codeFg, emphasisFg) }
}

/**
 * Parses inline markdown once per (text, theme palette) instead of on every recomposition.
 * Prefer this over [parseMarkdown] anywhere the string is computed during composition.
 */
@Composable
fun rememberMarkdown(text: String): AnnotatedString {
    val codeBg = MaterialTheme.colorScheme.surfaceContainerHighest
    val codeFg = MaterialTheme.colorScheme.onSurface
    val emphasisFg = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
    // The palette colours are keys, so a theme switch re-parses instead of keeping stale colours.
    return remember(text, codeBg, codeFg, emphasisFg) {
        buildAnnotatedString { parseInto(text, codeBg, codeFg, emphasisFg) }
    }
}

private fun AnnotatedString.Builder.parseInto(
    text: String,
    codeBg: Color,
    codeFg: Color,
    emphasisFg: Color,
) {
    var i = 0
    while (i < text.length) {
        when {
            // ***bold italic***
            text.startsWith("***", i) -> {
                // An unclosed opener styles everything to the end of the string rather than
                // printing the asterisks.
                val end = text.indexOf("***", i + 3)
                pushStyle(
                    SpanStyle(
                        color = emphasisFg,
                        fontWeight = FontWeight.Bold,
                        fontStyle = FontStyle.Italic,
                    ),
                )
                // The inner text is parsed recursively, so nested delimiters inside the run are
                // styled too.
                parseInto(text.substring(i + 3, if (end >= 0) end else text.length), codeBg, codeFg, emphasisFg)
                pop()
                i = if (end >= 0) end + 3 else text.length
            }
            // **bold**
            text.startsWith("**", i) -> {
                val end = text.indexOf("**", i + 2)
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                parseInto(text.substring(i + 2, if (end >= 0) end else text.length), codeBg, codeFg, emphasisFg)
                pop()
                i = if (end >= 0) end + 2 else text.length
            }
            // *italic* (single), with a small guard against stray * near whitespace
            text[i] == '*' && i + 1 < text.length && text[i + 1] != ' ' -> {
                val end = text.indexOf('*', i + 1)
                // end is at least i + 1, so end - 1 is in range; a closing * after a space is
                // rejected and the opener printed literally.
                if (end >= 0 && text[end - 1] != ' ') {
                    pushStyle(SpanStyle(color = emphasisFg, fontStyle = FontStyle.Italic))
                    parseInto(text.substring(i + 1, end), codeBg, codeFg, emphasisFg)
                    pop()
                    i = end + 1
                } else if (end < 0) {
                    // Unmatched trailing * — treat as an italic run to end-of-string.
                    pushStyle(SpanStyle(color = emphasisFg, fontStyle = FontStyle.Italic))
                    parseInto(text.substring(i + 1), codeBg, codeFg, emphasisFg)
                    pop()
                    i = text.length
                } else {
                    // Only the opening * is emitted; the scan resumes at the next character, so
                    // the later * can still open a run.
                    append(text[i])
                    i += 1
                }
            }
            // ~~strike~~
            text.startsWith("~~", i) -> {
                val end = text.indexOf("~~", i + 2)
                pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                parseInto(text.substring(i + 2, if (end >= 0) end else text.length), codeBg, codeFg, emphasisFg)
                pop()
                i = if (end >= 0) end + 2 else text.length
            }
            // `code`
            text[i] == '`' -> {
                // Code spans are appended verbatim without recursion, so markdown inside backticks
                // stays literal.
                val end = text.indexOf('`', i + 1)
                pushStyle(
                    SpanStyle(
                        fontFamily = FontFamily.Monospace,
                        background = codeBg,
                        color = codeFg,
                    ),
                )
                append(text.substring(i + 1, if (end >= 0) end else text.length))
                pop()
                // With no closing backtick the rest of the text becomes code and parsing stops.
                i = if (end >= 0) end + 1 else text.length
            }
            else -> {
                append(text[i])
                i += 1
            }
        }
    }
}

/**
 * The text with the asterisk emphasis markers (`*`, `**`, `***`) removed, for one-line previews
 * where the styling can't show.
 */
fun stripEmphasisMarkers(text: String): String = text.replace("*", "")
